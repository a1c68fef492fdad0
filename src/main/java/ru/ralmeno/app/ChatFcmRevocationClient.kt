/*
 * Performs one revocation request on the IO dispatcher. It form-encodes the four values, posts
 * them once without following redirects, and reads a size-capped reply. It returns true only when
 * the reply parses as JSON with ok set to true. Inside the call, blank input, a non-2xx status, an
 * oversized or unparsable body, and any thrown exception all end in false. The connection is
 * disconnected on every path.
 */
package ru.ralmeno.app

import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Withdraws a push registration after its session is gone (logout, account switch, invalidated
 * auth), so it carries no bearer token: the registration's own revoke secret proves the right to
 * withdraw it. POST fcm_revoke.php, form fcm_token, install_id, registration_id, revoke_secret;
 * the server answers {ok: true}, also for a registration it no longer knows, so the client's
 * queue drains.
 */
internal object ChatFcmRevocationClient {
    private const val TAG = "ChatFcmRevocation"
    private const val URL_REVOKE = "https://chat.app.example/api/mobile/chat/fcm_revoke.php"
    private const val TIMEOUT_MS = 10_000
    private const val MAX_RESPONSE_BYTES = 16 * 1024

    suspend fun revoke(
        token: String,
        installId: String,
        registrationId: String,
        revokeSecret: String
    ): Boolean = withContext(Dispatchers.IO) {
        // Any blank value returns false before a connection is opened.
        if (token.isBlank() || installId.isBlank() || registrationId.isBlank() || revokeSecret.isBlank()) {
            return@withContext false
        }
        val body = listOf(
            "fcm_token" to token,
            "install_id" to installId,
            "registration_id" to registrationId,
            "revoke_secret" to revokeSecret
        ).joinToString("&") { (key, value) ->
            URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
        }
        val conn = URL(URL_REVOKE).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.requestMethod = "POST"
            conn.doOutput = true
            // Redirects are not followed, so a 3xx answer fails the status check below instead of
            // reaching another URL.
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            conn.setRequestProperty("User-Agent", "GRIND-MEDIA-Android/0.1 NativeChat")
            conn.setRequestProperty("X-Grind-App", "android")
            conn.outputStream.use { out -> out.write(body.toByteArray(Charsets.UTF_8)) }
            val status = conn.responseCode
            // A non-2xx status returns false without reading the body.
            if (status !in 200..299) return@withContext false
            val output = ByteArrayOutputStream()
            conn.inputStream.use { input ->
                val buffer = ByteArray(4096)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    output.write(buffer, 0, count)
                    // The size check runs after each write, so up to one 4096-byte buffer beyond
                    // 16 KiB is held before the call gives up with false.
                    if (output.size() > MAX_RESPONSE_BYTES) return@withContext false
                }
            }
            val text = output.toString(Charsets.UTF_8.name())
            // A body that is not JSON, or has no ok field, counts as not revoked.
            runCatching { JSONObject(text).optBoolean("ok", false) }.getOrDefault(false)
        } catch (e: Exception) {
            // Only the exception class is logged, not its message.
            Log.w(TAG, "FCM revocation failed: ${e.javaClass.simpleName}")
            false
        } finally {
            // This finally block also runs on the early returns inside try.
            conn.disconnect()
        }
    }
}
