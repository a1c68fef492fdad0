// A replacement of the app's backend for local runs and tests (stubs/): the whole in-memory server.
// One HTTPS listener on 127.0.0.1 answers every host of stubs/hosts.txt; the Router picks a route by
// the role that file gives the request's host, then by path. Parts register their routes here:
// the music API and its files (MusicApi.kt), the radio (Radio.kt), the chat (ChatApi.kt and the files
// it names); the chat's realtime socket (Realtime.kt) sits in front of the router.
package ru.ralmeno.stubs

import java.io.File
import java.nio.ByteBuffer
import org.eclipse.jetty.http.HttpHeader
import org.eclipse.jetty.server.Handler
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.Request
import org.eclipse.jetty.server.Response
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.server.handler.ContextHandler
import org.eclipse.jetty.util.Callback
import org.eclipse.jetty.util.ssl.SslContextFactory

/**
 * The server and all its state. [dir] is the build's target/stubs: hosts.txt (host → role) and
 * keystore.p12, made by the Maven build. Tests start one in-process with `Stubs().start()`.
 */
class Stubs(val dir: File = File(System.getProperty("stubs.dir", "target/stubs"))) {
    /** Host → role, from stubs/hosts.txt (copied into [dir] by the build). */
    val roles: Map<String, String> = File(dir, "hosts.txt").readLines()
        .map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }
        .associate { it.split(Regex("\\s+")).let { f -> f[0].lowercase() to f.getOrElse(1) { "none" } } }
    val router = Router(roles)
    val files = Files()
    val accounts = Accounts(files)
    val music = Music(accounts, files)
    val radio = Radio(this)
    val chat = Chat(this)
    private var server: Server? = null

    init {
        seed(this)
        musicApi(this)
        radio.register(router)
        chatApi(this)
    }

    /** The https origin of the first host with [role], e.g. "https://media.example" for "music". */
    fun origin(role: String): String = "https://" + roles.entries.first { it.value == role }.key

    fun start(port: Int = 443): Stubs {
        val ssl = SslContextFactory.Server().apply {
            keyStorePath = File(dir, "keystore.p12").path
            keyStoreType = "PKCS12"
            keyStorePassword = System.getProperty("stubs.storepass", "ralmeno-stubs")
            // the JDK's TLS, also when started inside Robolectric, which puts Conscrypt first
            provider = "SunJSSE"
        }
        val http = HttpConfiguration().apply { addCustomizer(SecureRequestCustomizer()) }
        val jetty = Server()
        jetty.addConnector(ServerConnector(jetty, SslConnectionFactory(ssl, "http/1.1"), HttpConnectionFactory(http)).apply {
            host = System.getProperty("stubs.address", "127.0.0.1")
            this.port = port
        })
        // A context, so that the chat's realtime socket (Jetty WebSocket) can be put in front of the router.
        val context = ContextHandler("/")
        context.handler = chat.realtime.upgrade(jetty, context).apply { handler = router }
        jetty.handler = context
        jetty.start()
        server = jetty
        return this
    }

    fun stop() {
        server?.stop()
        server = null
    }

    fun join() = server?.join()
}

/** Routes by host role, then exact path or path prefix. One lock keeps the state consistent. */
class Router(private val roles: Map<String, String>) : Handler.Abstract() {
    private val exact = HashMap<String, Route>()
    private val prefixes = ArrayList<Triple<String, String, Route>>()
    val lock = Any()

    fun on(role: String, path: String, route: Route) {
        exact["$role $path"] = route
    }

    fun onPrefix(role: String, prefix: String, route: Route) {
        prefixes += Triple(role, prefix, route)
    }

    override fun handle(request: Request, response: Response, callback: Callback): Boolean {
        val host = Request.getServerName(request).lowercase()
        val path = request.httpURI.path ?: "/"
        val role = roles[host]
        val route = exact["$role $path"] ?: prefixes.firstOrNull { it.first == role && path.startsWith(it.second) }?.third
        val reply = if (route == null) fail("not_found", 404) else try {
            val headers = request.headers.associate { it.name.lowercase() to it.value }
            val call = Call(host, request.method, path, request.httpURI.query, headers, Request.asInputStream(request).readAllBytes())
            synchronized(lock) { route(call) }
        } catch (e: ApiError) {
            fail(e.error, e.status)
        } catch (e: Exception) {
            e.printStackTrace()
            fail("server_error", 500)
        }
        send(request, response, callback, reply)
        return true
    }

    private fun send(request: Request, response: Response, callback: Callback, reply: Reply) {
        var body = reply.body
        var status = reply.status
        val range = Regex("bytes=(\\d*)-(\\d*)").matchEntire(request.headers.get(HttpHeader.RANGE).orEmpty())
        if (reply.ranged) response.headers.put(HttpHeader.ACCEPT_RANGES, "bytes")
        if (reply.ranged && range != null && body.isNotEmpty()) {
            val (a, b) = range.destructured
            val from = if (a.isEmpty()) (body.size - (b.toIntOrNull() ?: 0)).coerceAtLeast(0) else a.toInt()
            val to = if (a.isEmpty() || b.isEmpty()) body.size - 1 else minOf(b.toInt(), body.size - 1)
            if (from > to || from >= body.size) {
                status = 416
                response.headers.put(HttpHeader.CONTENT_RANGE, "bytes */${body.size}")
                body = ByteArray(0)
            } else {
                status = 206
                response.headers.put(HttpHeader.CONTENT_RANGE, "bytes $from-$to/${body.size}")
                body = body.copyOfRange(from, to + 1)
            }
        }
        response.status = status
        response.headers.put(HttpHeader.CONTENT_TYPE, reply.type)
        response.headers.put(HttpHeader.CONTENT_LENGTH, body.size.toLong())
        response.write(true, if (request.method == "HEAD") ByteBuffer.allocate(0) else ByteBuffer.wrap(body), callback)
    }
}
