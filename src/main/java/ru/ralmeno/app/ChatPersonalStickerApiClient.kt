/*
 * Wraps the chat sticker server's HTTP API for personal sticker packs and saved stickers. Each
 * public suspend function moves its work onto Dispatchers.IO and hands off to a matching body
 * function. executeJson sends one bearer-authenticated request, rejects redirects, caps the
 * response size and reduces every outcome to a JsonResponse. handleSimpleResponse turns that into
 * a SimpleResult, reporting failures to ChatAccessRevocationBoundary and checking that the account
 * has not changed. The multipart writers build upload bodies part by part, and parseStickerItem
 * filters server rows through ChatStickerLibraryPolicy.
 */
package ru.ralmeno.app

import android.content.Context
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ChatPersonalStickerApiClient {
    /**
     * Fixed HTTPS endpoints, one per server action; the list and saved endpoints serve reads, the
     * rest change pack or sticker state.
     */
    private const val LIST_ENDPOINT = "https://chat.stickerhub.example/api/mobile/chat/personal_sticker_packs.php"
    private const val CREATE_PACK_ENDPOINT = "https://chat.stickerhub.example/api/mobile/chat/personal_sticker_pack_create.php"
    private const val UPDATE_PACK_ENDPOINT = "https://chat.stickerhub.example/api/mobile/chat/personal_sticker_pack_update.php"
    private const val DELETE_PACK_ENDPOINT = "https://chat.stickerhub.example/api/mobile/chat/personal_sticker_pack_delete.php"
    private const val UPLOAD_STICKER_ENDPOINT = "https://chat.stickerhub.example/api/mobile/chat/personal_sticker_upload.php"
    private const val DELETE_STICKER_ENDPOINT = "https://chat.stickerhub.example/api/mobile/chat/personal_sticker_delete.php"
    private const val SAVED_ENDPOINT = "https://chat.stickerhub.example/api/mobile/chat/saved_stickers.php"
    /**
     * Timeouts are in milliseconds, in the units HttpURLConnection expects.
     */
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 30_000
    private const val UPLOAD_READ_TIMEOUT_MS = 60_000
    /**
     * Multipart framing requires CRLF line ends, so every boundary and header line written below
     * ends with this.
     */
    private const val CRLF = "\r\n"
    /**
     * 2 × 1024 × 1024 bytes, so 2 MiB; readResponseLimited drops any body larger than this.
     */
    private const val MAX_RESPONSE_BYTES = 2_097_152L

    /**
     * The error string stays empty on success and holds a short code such as "owner_changed" on
     * failure.
     */
    data class SimpleResult(
        val ok: Boolean,
        val error: String = "",
    )

    data class ListResult(
        val ok: Boolean,
        val packs: List<ChatPersonalStickerPack> = emptyList(),
        val limits: ChatPersonalStickerLimits = ChatPersonalStickerLimits(),
        val error: String = "",
    )

    data class ListSavedResult(
        val ok: Boolean,
        val items: List<ChatStickerLibraryItem> = emptyList(),
        val error: String = "",
    )

    data class SaveStickerResult(
        val ok: Boolean,
        val saved: Boolean = false,
        val exclusive: Boolean = false,
        val error: String = "",
        val message: String = "",
    )

    data class ToggleResult(
        val ok: Boolean,
        val saved: Boolean = false,
        val error: String = "",
    )

    /**
     * withContext(Dispatchers.IO) keeps the blocking HttpURLConnection work off the caller's
     * thread; every public call below follows the same pattern.
     */
    suspend fun list(): ListResult = withContext(Dispatchers.IO) {
        listBody()
    }

    suspend fun createPack(name: String): SimpleResult = withContext(Dispatchers.IO) {
        createPackBody(name)
    }

    suspend fun renamePack(packId: Long, name: String): SimpleResult = withContext(Dispatchers.IO) {
        renamePackBody(packId, name)
    }

    suspend fun deletePack(packId: Long): SimpleResult = withContext(Dispatchers.IO) {
        deletePackBody(packId)
    }

    /**
     * The body function takes the same arguments in a different order: uris, packId, then context.
     */
    suspend fun uploadStickers(context: Context, packId: Long, uris: List<Uri>): SimpleResult = withContext(Dispatchers.IO) {
        uploadStickersBody(uris, packId, context)
    }

    suspend fun deleteSticker(mediaLibraryId: Long): SimpleResult = withContext(Dispatchers.IO) {
        deleteStickerBody(mediaLibraryId)
    }

    suspend fun listSaved(): ListSavedResult = withContext(Dispatchers.IO) {
        listSavedBody()
    }

    suspend fun saveSticker(mediaLibraryId: Long): SaveStickerResult = withContext(Dispatchers.IO) {
        saveStickerBody(mediaLibraryId)
    }

    /**
     * Reports success only as a Boolean, with no error code.
     */
    suspend fun deleteSavedSticker(mediaLibraryId: Long): Boolean = withContext(Dispatchers.IO) {
        deleteSavedStickerBody(mediaLibraryId)
    }

    suspend fun toggleSavedSticker(mediaLibraryId: Long): ToggleResult = withContext(Dispatchers.IO) {
        toggleSavedStickerBody(mediaLibraryId)
    }

    /**
     * Checks run in this order: transport failure, then the server's own "ok" flag, then whether
     * the cached user is still the owner. Only the first two failures go to
     * ChatAccessRevocationBoundary. A success for an account that has since logged out or switched
     * comes back as "owner_changed".
     */
    internal fun handleSimpleResponse(ownerAppUserId: Long, response: JsonResponse): SimpleResult {
        if (!response.ok) {
            ChatAccessRevocationBoundary.report(ownerAppUserId, response.error)
            return SimpleResult(false, response.error)
        }
        val json = response.json ?: return SimpleResult(false, "invalid_json")
        if (!json.optBoolean("ok", false)) {
            // A blank error is normalised, so {"ok":false,"error":"  "} yields "server_error".
            val error = json.optString("error", "server_error").trim().ifBlank { "server_error" }
            ChatAccessRevocationBoundary.report(ownerAppUserId, error)
            return SimpleResult(false, error)
        }
        val currentOwner = ApiClient.cachedUser() ?: return SimpleResult(false, "owner_changed")
        if (currentOwner.id != ownerAppUserId) return SimpleResult(false, "owner_changed")
        return SimpleResult(true)
    }

    /**
     * Leave bodyBytes null for a request with no body; it then gets no Content-Type header and no
     * output stream.
     */
    internal fun executeJson(
        endpoint: String,
        method: String,
        token: String,
        bodyBytes: ByteArray?,
    ): JsonResponse {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                requestMethod = method
                // With redirects off, a 3xx status reaches the responseCode check and becomes
                // "redirect_rejected" instead of being followed.
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("User-Agent", "StickerHub-Android/0.2.2 NativeChat")
                setRequestProperty("X-Grind-App", "android")
                if (bodyBytes != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    // A fixed-length stream sends an exact Content-Length and skips buffering the
                    // body a second time inside the connection.
                    setFixedLengthStreamingMode(bodyBytes.size)
                }
            }
            if (bodyBytes != null) {
                connection.outputStream.use { output ->
                    output.write(bodyBytes)
                    output.flush()
                }
            }
            // Reading responseCode sends the request and waits for the status line.
            val code = connection.responseCode
            if (code in 300..399) return JsonResponse(false, error = "redirect_rejected")
            // errorStream can be null for non-2xx replies; readResponseLimited turns that into an
            // empty string.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val bodyText = readResponseLimited(stream)
            // Status codes map to errors only when the body is empty or oversized. For example, an
            // empty 401 gives "auth_required", while an empty 403 gives "empty_response".
            if (bodyText.isBlank()) {
                return JsonResponse(
                    ok = false,
                    error = when {
                        code == 401 -> "auth_required"
                        code == 404 -> "mobile_api_not_installed"
                        code == 429 -> "rate_limited"
                        code in 500..599 -> "server_error"
                        else -> "empty_response"
                    },
                )
            }
            val json = runCatching { JSONObject(bodyText) }.getOrNull()
                ?: return JsonResponse(false, error = "invalid_json")
            // ok here means only that a JSON object was parsed, even from a 4xx or 5xx body;
            // callers must still read the object's "ok" field.
            JsonResponse(true, json = json)
        } catch (e: SocketTimeoutException) {
            JsonResponse(false, error = "network_timeout")
        } catch (e: Throwable) {
            JsonResponse(false, error = "network_error")
        } finally {
            // Runs on every path, including the early returns above.
            connection?.disconnect()
        }
    }

    /**
     * Writes one form field as a boundary line, a header, a blank line, the value and a CRLF. The
     * closing "--boundary--" line is left to the caller.
     */
    internal fun writeMultipartText(out: OutputStream, boundary: String, name: String, value: String) {
        out.write("--$boundary$CRLF".toByteArray(Charsets.UTF_8))
        out.write("Content-Disposition: form-data; name=\"$name\"$CRLF$CRLF".toByteArray(Charsets.UTF_8))
        out.write(value.toByteArray(Charsets.UTF_8))
        out.write(CRLF.toByteArray(Charsets.UTF_8))
    }

    internal fun writeMultipartFile(
        context: Context,
        out: OutputStream,
        boundary: String,
        name: String,
        uri: Uri,
        fallbackFileName: String,
    ) {
        // Falls back to image/png when the content resolver knows no type for the URI.
        val mimeType = context.contentResolver.getType(uri)?.trim().orEmpty().ifBlank { "image/png" }
        val fileName = fallbackFileName.ifBlank { "sticker.png" }
        out.write("--$boundary$CRLF".toByteArray(Charsets.UTF_8))
        out.write("Content-Disposition: form-data; name=\"$name\"; filename=\"$fileName\"$CRLF".toByteArray(Charsets.UTF_8))
        out.write("Content-Type: $mimeType$CRLF$CRLF".toByteArray(Charsets.UTF_8))
        // Streams the file in 16 KiB chunks. If openInputStream returns null, error() throws
        // IllegalStateException after the part headers have already been written.
        context.contentResolver.openInputStream(uri)?.use { input ->
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val read = input.read(buffer)
                // read() returns -1 at end of stream.
                if (read <= 0) break
                out.write(buffer, 0, read)
            }
        } ?: error("file_open_failed")
        out.write(CRLF.toByteArray(Charsets.UTF_8))
    }

    internal fun readResponseLimited(stream: InputStream?): String {
        if (stream == null) return ""
        // use closes the stream on every path, including the oversize early return.
        return stream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(16 * 1024)
            var total = 0L
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                // The total counts bytes across all reads. Once a read pushes it past 2,097,152,
                // the whole body is discarded, and executeJson then treats it like an empty body.
                total += read.toLong()
                // Oversized responses are discarded entirely.
                if (total > MAX_RESPONSE_BYTES) return ""
                output.write(buffer, 0, read)
            }
            output.toString(Charsets.UTF_8.name()).trim()
        }
    }

    /**
     * Returns null for rows of an unknown type or rows the policy rejects. It also normalises
     * fields: the title is cut to 120 characters, a negative file size becomes 0, and a zero or
     * negative width or height becomes null.
     */
    internal fun parseStickerItem(row: JSONObject): ChatStickerLibraryItem? {
        val id = row.optLong("id")
        val type = row.optString("type", "").trim().lowercase(Locale.US)
        // A missing type is accepted. "Sticker" passes after lowercasing, while "gif" returns
        // null.
        if (type.isNotEmpty() && type != "sticker" && type != "saved_sticker") return null
        val title = row.optString("title", "").trim().take(120)
        val url = row.nullableJsonString("url").orEmpty()
        val thumbUrl = row.nullableJsonString("thumb_url")
        val mimeType = row.nullableJsonString("mime_type").orEmpty().lowercase(Locale.US)
        val fileSize = row.optLong("file_size").coerceAtLeast(0)
        val width = row.optInt("width").takeIf { it > 0 }
        val height = row.optInt("height").takeIf { it > 0 }
        if (!ChatStickerLibraryPolicy.isSafeItem(id, url, thumbUrl, mimeType, fileSize, width, height)) return null
        return ChatStickerLibraryItem(
            id = id,
            title = title.ifBlank { "Стикер #$id" },
            url = url,
            thumbUrl = thumbUrl,
            mimeType = mimeType,
            fileSize = fileSize,
            width = width,
            height = height,
        )
    }

    /**
     * Returns null for a missing key, JSON null, a blank value, or the literal text "null" in any
     * letter case.
     */
    private fun JSONObject.nullableJsonString(name: String): String? {
        if (!has(name) || isNull(name)) return null
        return optString(name, "").trim().takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
    }

    internal data class JsonResponse(
        val ok: Boolean,
        val json: JSONObject? = null,
        val error: String = "",
    )
}
