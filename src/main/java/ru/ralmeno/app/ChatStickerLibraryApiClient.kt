/*
 * Fetches the signed-in user's sticker library and sends a sticker message to a chat room over
 * HTTP, running the blocking network work on the IO dispatcher. Before any request, both list and
 * send check the cached user id and the chat token. Both then go through executeJson for the HTTP
 * exchange, and afterwards check that the cached user id is unchanged, so a result fetched for a
 * different account is dropped. Failures come back as short error codes inside result objects
 * rather than as exceptions, and error codes are passed to ChatAccessRevocationBoundary together
 * with the owner id.
 */
package ru.ralmeno.app

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

object ChatStickerLibraryApiClient {
    /**
     * When ok is false, items is empty and error holds a code; when ok is true, error is "".
     */
    data class ListResult(val ok: Boolean, val items: List<ChatStickerLibraryItem> = emptyList(), val error: String = "")
    data class SendRequest(val ownerAppUserId: Long, val roomId: Long, val roomChatId: Long, val mediaLibraryId: Long, val replyToMessageId: Long?, val clientMessageId: String)

    private const val LIST_ENDPOINT = "https://chat.app.example/api/mobile/chat/sticker_library.php"
    private const val SEND_ENDPOINT = "https://chat.app.example/api/mobile/chat/send_sticker.php"
    private const val CONNECT_TIMEOUT_MS = 12_000
    private const val READ_TIMEOUT_MS = 30_000
    /**
     * Cap of 2 MiB on response body bytes; past it readResponseLimited returns "", which
     * executeJson then turns into a status-based error code.
     */
    private const val MAX_RESPONSE_BYTES = 2L * 1024L * 1024L

    /**
     * A missing cached user counts as owner 0 and yields auth_required. The limit is clamped to
     * 1..300, so 0 becomes 1 and 500 becomes 300, and the same bound caps how many array entries
     * are parsed.
     */
    suspend fun list(limit: Int = 120): ListResult = withContext(Dispatchers.IO) {
        val owner = ApiClient.cachedUser()?.id ?: 0L
        if (owner <= 0L) return@withContext ListResult(false, emptyList(), "auth_required")
        val token = ChatNativeApiClient.currentChatToken().trim()
        if (token.isBlank()) return@withContext ListResult(false, emptyList(), "auth_required")
        val boundedLimit = limit.coerceIn(1, 300)
        val endpoint = "$LIST_ENDPOINT?limit=$boundedLimit"
        val response = executeJson(endpoint, "GET", token, null)
        if (!response.ok) {
            ChatAccessRevocationBoundary.report(owner, response.error)
            return@withContext ListResult(false, emptyList(), response.error)
        }
        val json = response.json ?: return@withContext ListResult(false, emptyList(), "invalid_json")
        // A 2xx response can still carry ok false in its body; its error, or server_error when
        // blank, is reported and returned.
        if (!json.optBoolean("ok", false)) {
            val error = json.optString("error", "server_error").trim().ifBlank { "server_error" }
            ChatAccessRevocationBoundary.report(owner, error)
            return@withContext ListResult(false, emptyList(), error)
        }
        // The payload must declare type "sticker", case-insensitively, or the whole list is
        // rejected.
        if (!json.optString("type", "").equals("sticker", ignoreCase = true)) return@withContext ListResult(false, emptyList(), "invalid_payload")
        // The signed-in user may have changed while the request was running
        if (ApiClient.cachedUser()?.id != owner) return@withContext ListResult(false, emptyList(), "owner_changed")
        val array = json.optJSONArray("items") ?: return@withContext ListResult(false, emptyList(), "invalid_payload")
        val items = ArrayList<ChatStickerLibraryItem>(array.length().coerceAtMost(boundedLimit))
        // Only the first boundedLimit entries are examined; non-object entries are skipped and
        // rows that parseItem rejects are dropped, so fewer than limit items can come back.
        for (index in 0 until array.length().coerceAtMost(boundedLimit)) {
            parseItem(array.optJSONObject(index) ?: continue)?.let(items::add)
        }
        // distinctBy keeps the first item for each id, so a repeated id later in the array is
        // discarded.
        ListResult(true, items.distinctBy { it.id }, "")
    }

    suspend fun send(request: SendRequest): ChatNativeApiClient.SendMessageResult = withContext(Dispatchers.IO) {
        // Local validation runs first, so a malformed request never reaches the network.
        validateSendRequest(request)?.let { return@withContext it }
        val token = ChatNativeApiClient.currentChatToken().trim()
        if (token.isBlank()) return@withContext ChatNativeApiClient.SendMessageResult(false, 0L, null, false, "auth_required")
        if (ApiClient.cachedUser()?.id != request.ownerAppUserId) return@withContext ChatNativeApiClient.SendMessageResult(false, 0L, null, false, "owner_changed")
        val fields = mutableListOf(
            "room_id" to request.roomId.toString(),
            "room_chat_id" to request.roomChatId.toString(),
            "media_library_id" to request.mediaLibraryId.toString(),
            "client_message_id" to request.clientMessageId.trim()
        )
        // reply_to is sent only for a positive id; null, 0 or a negative value leaves it out.
        request.replyToMessageId?.takeIf { it > 0L }?.let { fields.add("reply_to" to it.toString()) }
        // Each key and value is URL-encoded as UTF-8 and the pairs are joined with "&", for
        // example room_id=5&room_chat_id=0&media_library_id=9&client_message_id=....
        val body = fields.joinToString("&") { (key, value) ->
            URLEncoder.encode(key, Charsets.UTF_8.name()) + "=" + URLEncoder.encode(value, Charsets.UTF_8.name())
        }.toByteArray(Charsets.UTF_8)
        val response = executeJson(SEND_ENDPOINT, "POST", token, body)
        if (!response.ok) {
            ChatAccessRevocationBoundary.report(request.ownerAppUserId, response.error)
            return@withContext ChatNativeApiClient.SendMessageResult(false, 0L, null, false, response.error)
        }
        val json = response.json ?: return@withContext ChatNativeApiClient.SendMessageResult(false, 0L, null, false, "invalid_json")
        val error = json.optString("error", "").trim()
        // A non-blank error in the body is reported, but the JSON is still handed to
        // parseSendMessageResult to build the returned result.
        if (error.isNotBlank()) ChatAccessRevocationBoundary.report(request.ownerAppUserId, error)
        if (ApiClient.cachedUser()?.id != request.ownerAppUserId) return@withContext ChatNativeApiClient.SendMessageResult(false, 0L, null, false, "owner_changed")
        ChatNativeApiClient.parseSendMessageResult(json)
    }

    /**
     * Returns null when the request passes, otherwise a failed result with a code. roomChatId may
     * be 0, unlike roomId. After trimming, clientMessageId must be 16 to 64 characters: a letter
     * or digit, then 15 to 63 letters, digits, dots, underscores, colons or hyphens.
     */
    internal fun validateSendRequest(request: SendRequest): ChatNativeApiClient.SendMessageResult? {
        if (request.ownerAppUserId <= 0L) return ChatNativeApiClient.SendMessageResult(false, 0L, null, false, "auth_required")
        if (request.roomId <= 0L) return ChatNativeApiClient.SendMessageResult(false, 0L, null, false, "bad_room_id")
        if (request.roomChatId < 0L) return ChatNativeApiClient.SendMessageResult(false, 0L, null, false, "bad_room_chat_id")
        if (request.mediaLibraryId <= 0L) return ChatNativeApiClient.SendMessageResult(false, 0L, null, false, "media_required")
        if (!request.clientMessageId.trim().matches(Regex("[A-Za-z0-9][A-Za-z0-9._:-]{15,63}"))) {
            return ChatNativeApiClient.SendMessageResult(false, 0L, null, false, "bad_client_message_id")
        }
        return null
    }

    /**
     * ok is true only when the body parsed as a JSON object and either the status was 2xx or the
     * body said ok true; json can be set even when ok is false.
     */
    internal data class JsonResponse(val ok: Boolean, val json: JSONObject? = null, val error: String = "")

    /**
     * Makes one request per call and never throws; the finally block disconnects the connection on
     * every path.
     */
    internal fun executeJson(endpoint: String, method: String, token: String, body: ByteArray?): JsonResponse {
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                requestMethod = method
                // Redirects are not followed, so any 3xx status ends as redirect_rejected below.
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("User-Agent", "ChatApp-Android/0.2.2 NativeChat")
                setRequestProperty("X-Grind-App", "android")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                    // With a body, the request is streamed with a fixed length equal to the body
                    // size.
                    setFixedLengthStreamingMode(body.size)
                }
            }
            if (body != null) connection.outputStream.use { it.write(body); it.flush() }
            val status = connection.responseCode
            if (status in 300..399) return JsonResponse(false, null, "redirect_rejected")
            // For non-2xx statuses the error stream is read so the server's error body can still
            // be parsed; when it is null, readResponseLimited returns "".
            val source = if (status in 200..299) connection.inputStream else connection.errorStream
            val raw = readResponseLimited(source)
            // A blank body (empty, absent or over the cap) is mapped from the status: 401
            // auth_required, 404 mobile_api_not_installed, 429 rate_limited, 5xx server_error,
            // anything else empty_response; a 200 with an empty body therefore yields
            // empty_response.
            if (raw.isBlank()) return JsonResponse(false, null, when { status == HttpURLConnection.HTTP_UNAUTHORIZED -> "auth_required"; status == HttpURLConnection.HTTP_NOT_FOUND -> "mobile_api_not_installed"; status == 429 -> "rate_limited"; status in 500..599 -> "server_error"; else -> "empty_response" })
            val json = runCatching { JSONObject(raw) }.getOrNull() ?: return JsonResponse(false, null, "invalid_json")
            if (status !in 200..299 && !json.optBoolean("ok", false)) {
                // With a JSON body but no error text, the status picks the code; here 404 maps to
                // media_unavailable, not to the blank-body code.
                val error = json.optString("error", "").trim().ifBlank { when { status == HttpURLConnection.HTTP_UNAUTHORIZED -> "auth_required"; status == HttpURLConnection.HTTP_NOT_FOUND -> "media_unavailable"; status == 429 -> "rate_limited"; status in 500..599 -> "server_error"; else -> "request_failed" } }
                return JsonResponse(false, json, error)
            }
            JsonResponse(true, json, "")
        } catch (_: SocketTimeoutException) {
            JsonResponse(false, null, "network_timeout")
        } catch (_: Throwable) {
            JsonResponse(false, null, "network_error")
        } finally {
            connection?.disconnect()
        }
    }

    // Reads the body as UTF-8; a body larger than MAX_RESPONSE_BYTES yields an empty string
    private fun readResponseLimited(stream: InputStream?): String {
        if (stream == null) return ""
        return stream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(16 * 1024)
            var total = 0L
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at end of stream, and the loop also stops on a zero-byte read.
                if (read <= 0) break
                total += read
                // The total is checked before writing, so a body of exactly 2 MiB is kept while
                // one byte more returns "".
                if (total > MAX_RESPONSE_BYTES) return ""
                output.write(buffer, 0, read)
            }
            output.toString(Charsets.UTF_8.name()).trim()
        }
    }

    /**
     * Returns null unless the row's type is sticker and ChatStickerLibraryPolicy.isSafeItem
     * accepts the fields; a missing id reaches that check as 0.
     */
    internal fun parseItem(row: JSONObject): ChatStickerLibraryItem? {
        val id = row.optLong("id", 0L)
        if (!row.optString("type", "").trim().lowercase(Locale.US).let { it == "sticker" }) return null
        // The title is trimmed and cut to 120 characters; a blank title is replaced by a generated
        // one ending in the id.
        val title = row.optString("title", "").trim().take(120)
        val url = row.nullableString("url").orEmpty()
        val thumb = row.nullableString("thumb_url")
        val mime = row.nullableString("mime_type").orEmpty().lowercase(Locale.US)
        // A negative size is clamped to 0, and a non-positive width or height becomes null.
        val size = row.optLong("file_size", 0L).coerceAtLeast(0L)
        val width = row.optInt("width", 0).takeIf { it > 0 }
        val height = row.optInt("height", 0).takeIf { it > 0 }
        if (!ChatStickerLibraryPolicy.isSafeItem(id, url, thumb, mime, size, width, height)) return null
        return ChatStickerLibraryItem(id, title.ifBlank { "Стикер #$id" }, url, thumb, mime, size, width, height)
    }

    /**
     * Absent keys, JSON null, blank strings and the literal text "null" (any case) all become
     * null; any other value comes back trimmed.
     */
    private fun JSONObject.nullableString(name: String): String? {
        if (!has(name) || isNull(name)) return null
        return optString(name, "").trim().takeIf { it.isNotBlank() && !it.equals("null", true) }
    }
}
