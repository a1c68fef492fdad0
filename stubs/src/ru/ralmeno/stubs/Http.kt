// A replacement of the app's backend for local runs and tests (stubs/): the HTTP side that every part
// shares. One request seen as a Call (query, form, multipart or JSON body, bearer token), the Reply,
// JSON output, and the ApiError that a route throws to answer {"ok":false,"error":…}.
package ru.ralmeno.stubs

import java.net.URLDecoder
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.eclipse.jetty.util.ajax.JSON

typealias Route = (Call) -> Reply

/** Thrown by a route: the router answers {"ok":false,"error":error} with this HTTP status. */
class ApiError(val error: String, val status: Int = 400) : Exception(error)

class Part(val name: String, val filename: String?, val type: String?, val bytes: ByteArray)

class Call(
    val host: String,
    val method: String,
    val path: String,
    rawQuery: String?,
    private val headers: Map<String, String>,
    val body: ByteArray,
) {
    val origin = "https://$host"
    val query: Map<String, String> = parseForm(rawQuery.orEmpty())
    private val contentType = header("Content-Type").lowercase()

    /** The file and text parts of a multipart/form-data body, in order; repeated names (stickers[]) all kept. */
    val partList: List<Part> by lazy {
        if (contentType.startsWith("multipart/form-data")) multipart(body, header("Content-Type")) else emptyList()
    }

    /** The parts by name (the last of a repeated name). */
    val parts: Map<String, Part> by lazy { partList.associateBy { it.name } }

    /** The fields of a urlencoded, multipart (text parts) or JSON object body, as text. */
    val form: Map<String, String> by lazy {
        when {
            contentType.startsWith("application/x-www-form-urlencoded") -> parseForm(String(body, Charsets.UTF_8))
            contentType.startsWith("multipart/form-data") ->
                parts.values.filter { it.filename == null }.associate { it.name to String(it.bytes, Charsets.UTF_8) }
            contentType.startsWith("application/json") ->
                (runCatching { JSON().fromJSON(String(body, Charsets.UTF_8)) }.getOrNull() as? Map<*, *>)
                    ?.entries?.filter { it.value != null }?.associate { it.key.toString() to it.value.toString() }.orEmpty()
            else -> emptyMap()
        }
    }

    /** The token of `Authorization: Bearer …`, or "" when none was sent. */
    val bearer: String = header("Authorization").let {
        if (it.startsWith("Bearer ", ignoreCase = true)) it.substring(7).trim() else ""
    }

    fun header(name: String): String = headers[name.lowercase()].orEmpty()
    fun text(name: String): String = (query[name] ?: form[name]).orEmpty().trim()
    fun long(name: String): Long = text(name).toLongOrNull() ?: 0L
    fun int(name: String): Int = text(name).toIntOrNull() ?: 0
    fun flag(name: String): Boolean = text(name).lowercase() in setOf("1", "true", "on", "yes")

    /** A file part: one sent with a filename. */
    fun file(name: String): Part? = parts[name]?.takeIf { it.filename != null }

    /** An absolute URL on this request's origin for a stored path; "" stays "". */
    fun url(path: String): String = if (path.isEmpty() || path.startsWith("https://")) path else origin + path
}

class Reply(
    val status: Int,
    val type: String,
    val body: ByteArray,
    /** Whether a `Range: bytes=…` request may get a part of the body (files and streams). */
    val ranged: Boolean = false,
)

fun json(status: Int, value: Any?): Reply =
    Reply(status, "application/json; charset=utf-8", JSON().toJSON(value).toByteArray(Charsets.UTF_8))

fun ok(vararg fields: Pair<String, Any?>): Reply = json(200, linkedMapOf("ok" to true, *fields))

fun ok(fields: Map<String, Any?>): Reply = json(200, linkedMapOf<String, Any?>("ok" to true) + fields)

fun fail(error: String, status: Int = 400): Reply = json(status, linkedMapOf("ok" to false, "error" to error))

fun file(bytes: ByteArray, type: String) = Reply(200, type, bytes, ranged = true)

/** A short hash of a page's JSON: equal pages give equal versions. */
fun pageVersion(page: Any?): String =
    MessageDigest.getInstance("SHA-256").digest(JSON().toJSON(page).toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }.take(16)

private val DISPLAY_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

/** Epoch milliseconds as the app shows times: "YYYY-MM-DD HH:MM:SS". */
fun displayTime(epochMs: Long): String =
    LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(epochMs), ZoneId.systemDefault()).format(DISPLAY_TIME)

fun parseForm(text: String): Map<String, String> =
    text.split('&').filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore('=')
        val v = if ('=' in it) it.substringAfter('=') else ""
        URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
    }

/** Parts of a multipart/form-data body (CRLF delimiters, per-part Content-Type), in order. */
fun multipart(body: ByteArray, contentType: String): List<Part> {
    val boundary = Regex("boundary=\"?([^\";]+)\"?", RegexOption.IGNORE_CASE).find(contentType)
        ?.groupValues?.get(1) ?: return emptyList()
    val delimiter = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
    val opening = delimiter.copyOfRange(2, delimiter.size)
    val parts = ArrayList<Part>()
    // pos: just past a delimiter. The first one may open the body without the CRLF before it.
    var pos = if (body.matchesAt(opening, 0)) opening.size else body.indexOf(delimiter, 0).let {
        if (it < 0) return parts else it + delimiter.size
    }
    while (pos + 2 <= body.size && !(body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte())) {
        val start = pos + 2
        val end = body.indexOf(delimiter, start)
        if (end < 0) break
        val headEnd = body.indexOf("\r\n\r\n".toByteArray(), start)
        if (headEnd in 0 until end) {
            val head = String(body, start, headEnd - start, Charsets.UTF_8)
            val name = Regex("(?:^|[;\\s])name=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            val filename = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            val type = Regex("(?im)^content-type:\\s*(.+?)\\s*$").find(head)?.groupValues?.get(1)
            if (name != null) parts += Part(name, filename, type, body.copyOfRange(headEnd + 4, end))
        }
        pos = end + delimiter.size
    }
    return parts
}

private fun ByteArray.matchesAt(pattern: ByteArray, at: Int): Boolean =
    size >= at + pattern.size && pattern.indices.all { this[at + it] == pattern[it] }

private fun ByteArray.indexOf(pattern: ByteArray, from: Int): Int {
    val first = pattern[0]
    var i = from
    while (i <= size - pattern.size) {
        if (this[i] == first && matchesAt(pattern, i)) return i
        i++
    }
    return -1
}
