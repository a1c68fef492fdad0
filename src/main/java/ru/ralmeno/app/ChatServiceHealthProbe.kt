/*
 * Sends one GET to the chat service's health endpoint over a specific network and reports whether
 * the service answered as ready. The request, the bounded body read and the JSON check run in
 * order inside probe, and any exception along that path becomes a result marked as not reached.
 * The service counts as ready only when the status is 2xx and the JSON carries ok true, the
 * expected service name, contract 1 and database true. A reachable host that answers otherwise
 * still yields serviceReached true with reachable false.
 */
package ru.ralmeno.app

import android.net.Network
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class ChatServiceHealthProbe : ChatServiceProbe {
    override fun probe(network: Network): ChatNetworkMonitor.ReachabilityResult {
        val startedAt = SystemClock.elapsedRealtime()
        var connection: HttpURLConnection? = null
        return try {
            // Opening through network binds the request to that network, not the process default.
            // Redirects are not followed, so a 3xx status is reported as is and is never ready.
            connection = (network.openConnection(URL("https://chat.service.example/api/mobile/chat/health.php")) as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "Example-Android/0.1 ChatHealth")
                setRequestProperty("X-Grind-App", "android")
            }
            val status = connection.responseCode
            // Non-2xx replies are read from errorStream, which may be null. Null, blank, oversized
            // or unparsable bodies all become a null body, which makes serviceReady false.
            val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                .readLimited()
                .takeIf(String::isNotBlank)
                ?.let { runCatching { JSONObject(it) }.getOrNull() }
            // Example: status 200 with {"ok":true,"contract":2,...} fails on contract, so it is
            // reported as reached but not reachable.
            val serviceReady = status in 200..299 &&
                body?.optBoolean("ok", false) == true &&
                body.optString("service") == "grind_chat" &&
                body.optInt("contract") == 1 &&
                body.optBoolean("database", false)
            ChatNetworkMonitor.ReachabilityResult(
                reachable = serviceReady,
                statusCode = status,
                errorClass = null,
                durationMs = SystemClock.elapsedRealtime() - startedAt,
                serviceReached = true
            )
        } catch (error: Exception) {
            // Timeouts and connection failures land here; the exception's simple class name is
            // kept in place of a status code.
            ChatNetworkMonitor.ReachabilityResult(
                reachable = false,
                statusCode = null,
                errorClass = error.javaClass.simpleName,
                durationMs = SystemClock.elapsedRealtime() - startedAt,
                serviceReached = false
            )
        } finally {
            connection?.disconnect()
        }
    }

    // Reads the whole stream as UTF-8; an oversized body yields an empty string.
    private fun InputStream?.readLimited(): String {
        if (this == null) return ""

        this.use { stream ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            var totalBytes = 0
            while (true) {
                val count = stream.read(buffer)
                if (count <= 0) return output.toString(Charsets.UTF_8.name())
                totalBytes += count
                // With the 16384-byte limit, a body of exactly 16384 bytes is kept, while the byte
                // after it discards everything read so far.
                if (totalBytes > MAX_RESPONSE_BYTES) return ""
                output.write(buffer, 0, count)
            }
        }
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 3500
        const val READ_TIMEOUT_MS = 4000
        const val MAX_RESPONSE_BYTES = 16 * 1024
    }
}
