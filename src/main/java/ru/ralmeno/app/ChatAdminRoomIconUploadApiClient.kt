/*
 * Uploads a picked image as a chat room's icon to the room management endpoint and turns the JSON
 * reply into an ActionResult. upload checks the ids and that the cached signed-in user is still
 * the owner, then copyUriToBoundedTemp copies the content into a size-capped cache file so the
 * request length is known before sending. multipartPrefix and a closing boundary wrap the file
 * bytes in a fixed-length multipart POST, and readResponseLimited reads a capped reply that must
 * match the expected contract before success is reported. Once the copy succeeds, the temp file is
 * deleted on every exit path. Failures come back as ActionResult error codes rather than
 * exceptions, except cancellation.
 */
package ru.ralmeno.app

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.ralmeno.app.ChatAdminRoomManagementApiClient.ActionResult

object ChatAdminRoomIconUploadApiClient {
    private const val ENDPOINT = "https://chat.app.example/api/mobile/chat/admin_room_management.php"
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 45_000
    /**
     * Cap of 2,097,152 bytes, enforced while copying so an oversized source stops early.
     */
    private const val MAX_ICON_BYTES = 2L * 1024L * 1024L
    /**
     * A reply over 1 MiB is read as empty text, which ends as "empty_response".
     */
    private const val MAX_RESPONSE_BYTES = 1L * 1024L * 1024L

    suspend fun upload(
        context: Context,
        ownerAppUserId: Long,
        roomId: Long,
        uri: Uri
    ): ActionResult = withContext(Dispatchers.IO) {
        if (ownerAppUserId <= 0L) return@withContext failure("owner_changed")
        if (roomId <= 0L) return@withContext failure("bad_room_id")
        // Ownership is checked here, again after the copy and token lookup, and once more after
        // the reply; each mismatch gives "owner_changed".
        if (ApiClient.cachedUser()?.id != ownerAppUserId) return@withContext failure("owner_changed")

        // The copy comes first because setFixedLengthStreamingMode needs the exact body size
        // before the connection opens.
        val copy = copyUriToBoundedTemp(context, uri)
        val source = copy.file ?: return@withContext failure(
            if (copy.tooLarge) "icon_too_large" else "icon_source_unavailable"
        )

        try {
            ensureActive()
            val token = ChatNativeApiClient.currentChatToken().trim()
            if (token.isBlank()) return@withContext failure("auth_required")
            if (ApiClient.cachedUser()?.id != ownerAppUserId) return@withContext failure("owner_changed")

            // The boundary is the prefix plus 32 hex characters, 50 characters in all.
            val boundary = "----SampleRoomIcon${UUID.randomUUID().toString().replace("-", "")}"
            val prefix = multipartPrefix(boundary, roomId)
            val suffix = ("\r\n--$boundary--\r\n").toByteArray(Charsets.UTF_8)
            // Must equal every byte written later, or the stream fails. With a 50-character
            // boundary the suffix is 58 bytes, so a 300-byte prefix and a 100,000-byte file give
            // 100,358.
            val fixedLength = (prefix.size + source.length() + suffix.size).toLong()

            var connection: HttpURLConnection? = null
            try {
                connection = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = READ_TIMEOUT_MS
                    requestMethod = "POST"
                    doOutput = true
                    useCaches = false
                    // A redirect is not followed, so its body is read through errorStream like any
                    // other non-2xx reply.
                    instanceFollowRedirects = false
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                    setRequestProperty("User-Agent", "SampleApp-Android/0.2.2 NativeChat")
                    setRequestProperty("X-Grind-App", "android")
                    setRequestProperty("Authorization", "Bearer $token")
                    setFixedLengthStreamingMode(fixedLength)
                }

                connection.outputStream.use { output ->
                    output.write(prefix)
                    source.inputStream().use { input ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            // Cancellation is checked once per 64 KiB chunk; the resulting
                            // CancellationException reaches the rethrow below.
                            ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            if (read > 0) output.write(buffer, 0, read)
                        }
                    }
                    output.write(suffix)
                    output.flush()
                }

                ensureActive()
                val status = connection.responseCode
                // Non-2xx replies are read from errorStream so server error JSON is still parsed;
                // a null stream yields "".
                val responseText = readResponseLimited(if (status in 200..299) connection.inputStream else connection.errorStream)
                val json = runCatching { JSONObject(responseText) }.getOrNull()
                    ?: return@withContext failure(if (responseText.isBlank()) "empty_response" else "invalid_json")

                val error = json.optString("error", "").trim()
                if (error.isNotBlank()) {
                    // Any error code is reported, whether or not ok is also set.
                    ChatAccessRevocationBoundary.report(ownerAppUserId, error)
                }
                // A missing ok counts as failure, and a blank error becomes "server_error".
                if (!json.optBoolean("ok", false)) {
                    return@withContext ActionResult(
                        ok = false,
                        action = "set_room_icon",
                        error = error.ifBlank { "server_error" },
                        message = json.optString("message", "").trim()
                    )
                }
                // A successful reply must echo contract version 1, the action, the caller (as the
                // other admin calls check it: the owner's chat user, who can manage messages) and
                // the room. Otherwise it is not trusted as the answer to this request.
                if (json.optInt("contract_version", 0) != 1 ||
                    json.optString("action", "").trim() != "set_room_icon" ||
                    !with(ChatAdminRoomManagementApiClient) { json.validIdentity(ownerAppUserId) } ||
                    json.optLong("room_id", 0L) != roomId
                ) {
                    return@withContext failure("invalid_action_contract")
                }
                // The signed-in user may have changed while the upload was running.
                if (ApiClient.cachedUser()?.id != ownerAppUserId) return@withContext failure("owner_changed")
                val iconUrl = json.optString("icon_url", "").trim()
                // A blank icon_url fails the contract even when every echoed field matched.
                if (iconUrl.isBlank()) return@withContext failure("invalid_action_contract")
                return@withContext ActionResult(
                    ok = true,
                    action = "set_room_icon",
                    roomId = roomId,
                    changed = json.optBoolean("changed", true),
                    iconUrl = iconUrl
                )
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being turned into
                // "network_error" by the Throwable catch.
                throw e
            } catch (_: SocketTimeoutException) {
                // Caught before Throwable so a timeout gets its own code.
                return@withContext failure("network_timeout")
            } catch (_: Throwable) {
                return@withContext failure("network_error")
            } finally {
                connection?.disconnect()
            }
        } finally {
            // Outer finally, so the temp file is removed even on early returns such as
            // "auth_required".
            source.delete()
        }
    }

    // Copies the picked content into a cache file, giving up once it exceeds MAX_ICON_BYTES.
    internal fun copyUriToBoundedTemp(context: Context, uri: Uri): CopyResult {
        // If the temp file cannot be created, an empty CopyResult follows, which upload reports as
        // "icon_source_unavailable".
        val target = runCatching { File.createTempFile("room_icon_upload_", ".bin", context.cacheDir) }
            .getOrNull() ?: return CopyResult()
        return try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(target).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // A zero-byte read adds nothing and just retries.
                        if (read == 0) continue
                        total += read.toLong()
                        // Checked before writing, so the file never exceeds the cap: exactly
                        // 2,097,152 bytes passes, one more fails as tooLarge.
                        if (total > MAX_ICON_BYTES) {
                            target.delete()
                            return CopyResult(tooLarge = true)
                        }
                        output.write(buffer, 0, read)
                    }
                }
            } ?: run {
                // openInputStream returned null, so there is nothing to copy.
                target.delete()
                return CopyResult()
            }
            // An empty source, with length 0, is rejected here as unavailable rather than too
            // large.
            if (!target.isFile || target.length() !in 1L..MAX_ICON_BYTES) {
                target.delete()
                CopyResult()
            } else {
                CopyResult(file = target)
            }
        } catch (_: Throwable) {
            target.delete()
            CopyResult()
        }
    }

    /**
     * Builds the text fields action and room_id, then the headers of the icon part, ending exactly
     * where the raw file bytes must follow.
     */
    internal fun multipartPrefix(boundary: String, roomId: Long): ByteArray = ByteArrayOutputStream().also { out ->
        fun field(name: String, value: String) {
            out.write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
            out.write("Content-Disposition: form-data; name=\"$name\"\r\n".toByteArray(Charsets.UTF_8))
            out.write("Content-Type: text/plain; charset=UTF-8\r\n\r\n".toByteArray(Charsets.UTF_8))
            out.write(value.toByteArray(Charsets.UTF_8))
            out.write("\r\n".toByteArray(Charsets.UTF_8))
        }
        field("action", "set_room_icon")
        field("room_id", roomId.toString())
        out.write("--$boundary\r\n".toByteArray(Charsets.UTF_8))
        out.write("Content-Disposition: form-data; name=\"icon\"; filename=\"room-icon.bin\"\r\n".toByteArray(Charsets.UTF_8))
        out.write("Content-Type: application/octet-stream\r\n\r\n".toByteArray(Charsets.UTF_8))
    }.toByteArray()

    internal fun readResponseLimited(stream: InputStream?): String = stream?.use { input ->
        val out = ByteArrayOutputStream()
        var total = 0L
        val buffer = ByteArray(16 * 1024)
        while (true) {
            val read = input.read(buffer)
            // Unlike the copy loop, a zero-length read ends reading here.
            if (read <= 0) break
            total += read.toLong()
            if (total > MAX_RESPONSE_BYTES) return ""
            out.write(buffer, 0, read)
        }
        // Decoded as UTF-8 and trimmed, so whitespace-only bodies count as blank.
        out.toString(Charsets.UTF_8.name()).trim()
    } ?: ""

    /**
     * Every failure carries the set_room_icon action and a short error code.
     */
    internal fun failure(error: String) = ActionResult(false, "set_room_icon", error = error)

    /**
     * file is set only on a successful copy; tooLarge is true only when the cap was exceeded.
     */
    internal data class CopyResult(val file: File? = null, val tooLarge: Boolean = false)
}
