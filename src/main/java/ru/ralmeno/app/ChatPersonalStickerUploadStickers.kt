/*
 * Uploads a list of content URIs into one sticker pack as a single multipart POST and turns the
 * outcome into a SimpleResult. It needs a cached user id and a chat token, then writes a pack_id
 * field, one file part per URI and the closing boundary. After that it reads a size-limited JSON
 * reply. Redirects, unparsable bodies, error replies and thrown exceptions each become a failure
 * code.
 */
package ru.ralmeno.app

import android.content.Context
import android.net.Uri
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.UUID
import org.json.JSONObject
import ru.ralmeno.app.ChatPersonalStickerApiClient.SimpleResult

internal suspend fun uploadStickersBody(
    uris: List<Uri>,
    packId: Long,
    context: Context
): SimpleResult {
    // An empty list succeeds without opening a connection.
    if (uris.isEmpty()) return SimpleResult(true)

    // A missing cached user or an id of zero or less fails before any network work.
    val ownerAppUserId = ApiClient.cachedUser()?.id ?: 0L
    if (ownerAppUserId <= 0L) return SimpleResult(false, "auth_required")

    val chatToken = ChatNativeApiClient.currentChatToken().trim()
    if (chatToken.isBlank()) return SimpleResult(false, "auth_required")

    val url = URL("https://messenger.example/api/mobile/chat/personal_sticker_upload.php")
    var conn: HttpURLConnection? = null
    // Dropping the dashes leaves the UUID's 32 hex digits after the prefix, so each request gets
    // its own boundary.
    val boundary = "==CHATAPP_STICKER_${UUID.randomUUID().toString().replace("-", "")}"

    return try {
        conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 60_000
            doInput = true
            doOutput = true
            // With redirects off, a 3xx arrives as responseCode and is rejected below.
            instanceFollowRedirects = false
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $chatToken")
            setRequestProperty("User-Agent", "ChatApp-Android/0.2.2 NativeChat")
            setRequestProperty("X-Grind-App", "android")
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }

        conn.outputStream.use { output ->
            ChatPersonalStickerApiClient.writeMultipartText(output, boundary, "pack_id", packId.toString())
            // Filenames follow list position, so the third URI is sent as sticker_2.png whatever
            // its real type.
            uris.forEachIndexed { index, uri ->
                ChatPersonalStickerApiClient.writeMultipartFile(context, output, boundary, "stickers[]", uri, "sticker_$index.png")
            }
            output.write("--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            output.flush()
        }

        val statusCode = conn.responseCode
        if (statusCode in 300..399) {
            return SimpleResult(false, "redirect_rejected")
        }

        // Non-2xx replies are read from errorStream so the server's JSON error can still be
        // parsed.
        val stream = if (statusCode in 200..299) conn.inputStream else conn.errorStream
        val raw = ChatPersonalStickerApiClient.readResponseLimited(stream)
        val json = runCatching { JSONObject(raw) }.getOrNull()
            ?: return SimpleResult(false, "invalid_json")

        // A 2xx reply without ok set to true still goes to the failure branch.
        if (statusCode in 200..299 && json.optBoolean("ok", false)) {
            SimpleResult(true)
        } else {
            // A missing error key yields server_error; a blank one falls back to message, then to
            // server_error.
            val errorCode = json.optString("error", "server_error").trim().ifBlank {
                json.optString("message", "server_error").trim()
            }
            // Every failed reply code is reported with the owner id before returning.
            ChatAccessRevocationBoundary.report(ownerAppUserId, errorCode)
            SimpleResult(false, errorCode)
        }
    } catch (error: SocketTimeoutException) {
        // Timeouts are caught ahead of the general Throwable handler to get their own code.
        SimpleResult(false, "network_timeout")
    } catch (error: Throwable) {
        SimpleResult(false, error.message ?: "network_error")
    } finally {
        // Runs on every exit, including the early returns inside try.
        conn?.disconnect()
    }
}
