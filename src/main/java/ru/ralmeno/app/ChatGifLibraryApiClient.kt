/*
 * Loads the current user's GIF library from a mobile chat endpoint and posts a chosen library GIF
 * into a chat room, running both calls on the IO dispatcher. Both list and send read the cached
 * user id and the chat token, then call executeJson. executeJson performs one HTTP exchange with a
 * bearer token and turns the status code and body into a JsonResponse. Both calls check again that
 * the cached user is unchanged before returning, and pass error codes to
 * ChatAccessRevocationBoundary.report. Library rows are filtered through parseItem and
 * ChatGifLibraryPolicy.isSafeItem, and send requests pass validateSendRequest before any network
 * work.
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

/**
 * Mobile chat API for library GIFs.
 */
object ChatGifLibraryApiClient {
    private const val LIST_ENDPOINT = "https://chat.sample-service.example/api/mobile/chat/media_library.php"
    private const val SEND_ENDPOINT = "https://chat.sample-service.example/api/mobile/chat/send_library_media.php"
    private const val CONNECT_TIMEOUT_MS = 12_000
    private const val READ_TIMEOUT_MS = 30_000
    /**
     * The limit is 2 * 1024 * 1024 = 2,097,152 bytes. A longer body makes readResponseLimited
     * return an empty string, which executeJson then handles as a blank body.
     */
    private const val MAX_RESPONSE_BYTES = 2L * 1024L * 1024L

    /**
     * When ok is false, error holds a short code and items stays empty.
     */
    data class ListResult(
        val ok: Boolean,
        val items: List<ChatGifLibraryItem> = emptyList(),
        val error: String = ""
    )

    /**
     * ownerAppUserId must equal the cached user id both before and after the POST, or send returns
     * owner_changed.
     */
    data class SendRequest(
        val ownerAppUserId: Long,
        val roomId: Long,
        val roomChatId: Long,
        val mediaLibraryId: Long,
        val replyToMessageId: Long?,
        val clientMessageId: String
    )

    /**
     * The limit is clamped to 1..300 before it is used in the query string and to cap parsing, so
     * 0 becomes 1 and 500 becomes 300.
     */
    suspend fun list(limit: Int = 120): ListResult = withContext(Dispatchers.IO) {
        /**
         * The owner id is captured once so it can be compared after the network call, which
         * detects a user switch while the request was in flight.
         */
        val owner = ApiClient.cachedUser()?.id ?: 0L
        if (owner <= 0L) return@withContext ListResult(false, error = "auth_required")

        val token = ChatNativeApiClient.currentChatToken().trim()
        if (token.isBlank()) return@withContext ListResult(false, error = "auth_required")
        val boundedLimit = limit.coerceIn(1, 300)
        val endpoint = "$LIST_ENDPOINT?type=gif&limit=$boundedLimit"
        val response = executeJson(endpoint, "GET", token, null)
        if (!response.ok) {
            ChatAccessRevocationBoundary.report(owner, response.error)
            return@withContext ListResult(false, error = response.error)
        }
        val json = response.json ?: return@withContext ListResult(false, error = "invalid_json")
        /**
         * A 2xx reply whose JSON lacks ok=true still fails, and a missing or blank error field
         * becomes server_error.
         */
        if (!json.optBoolean("ok", false)) {
            val error = json.optString("error", "server_error").trim().ifBlank { "server_error" }
            ChatAccessRevocationBoundary.report(owner, error)
            return@withContext ListResult(false, error = error)
        }
        /**
         * If the cached user changed during the request, the fetched items are dropped rather than
         * shown to the new user.
         */
        if (ApiClient.cachedUser()?.id != owner) {
            return@withContext ListResult(false, error = "owner_changed")
        }

        /**
         * At most boundedLimit rows are read even if the server sends more. Non-object rows and
         * rows that parseItem rejects are skipped through continue, so fewer items than the limit
         * may come back.
         */
        val rawItems = json.optJSONArray("items") ?: return@withContext ListResult(false, error = "invalid_payload")
        val items = ArrayList<ChatGifLibraryItem>(rawItems.length().coerceAtMost(boundedLimit))
        for (index in 0 until rawItems.length().coerceAtMost(boundedLimit)) {
            items += parseItem(rawItems.optJSONObject(index) ?: continue) ?: continue
        }
        /**
         * distinctBy keeps the first row for each id and drops any later duplicates.
         */
        ListResult(true, items.distinctBy { it.id })
    }

    suspend fun send(request: SendRequest): ChatNativeApiClient.SendMessageResult =
        withContext(Dispatchers.IO) {
            // Validation runs before the token is read, so a malformed request never reaches the
            // network.
            validateSendRequest(request)?.let { return@withContext it }

            val token = ChatNativeApiClient.currentChatToken().trim()
            if (token.isBlank()) {
                return@withContext ChatNativeApiClient.SendMessageResult(
                    false,
                    0L,
                    null,
                    false,
                    "auth_required"
                )
            }
            // Builds an application/x-www-form-urlencoded body with each name and value UTF-8
            // encoded. reply_to is added only for a positive id, and clientMessageId is trimmed
            // the same way validation trimmed it.
            val body = buildList {
                add("room_id" to request.roomId.toString())
                add("room_chat_id" to request.roomChatId.toString())
                add("media_library_id" to request.mediaLibraryId.toString())
                add("client_message_id" to request.clientMessageId.trim())
                request.replyToMessageId?.takeIf { it > 0L }?.let { add("reply_to" to it.toString()) }
            }.joinToString("&") { (name, value) ->
                "${URLEncoder.encode(name, Charsets.UTF_8.name())}=${URLEncoder.encode(value, Charsets.UTF_8.name())}"
            }.toByteArray(Charsets.UTF_8)

            // This owner check happens before the POST, so a user switch after the call began
            // sends nothing.
            if (ApiClient.cachedUser()?.id != request.ownerAppUserId) {
                return@withContext ChatNativeApiClient.SendMessageResult(
                    false,
                    0L,
                    null,
                    false,
                    "owner_changed"
                )
            }

            val response = executeJson(SEND_ENDPOINT, "POST", token, body)
            if (!response.ok) {
                ChatAccessRevocationBoundary.report(request.ownerAppUserId, response.error)
                return@withContext ChatNativeApiClient.SendMessageResult(
                    false,
                    0L,
                    null,
                    false,
                    response.error
                )
            }
            val json = response.json ?: return@withContext ChatNativeApiClient.SendMessageResult(
                false,
                0L,
                null,
                false,
                "invalid_json"
            )
            // A non-blank error field is reported even though executeJson accepted the response,
            // and the JSON is still passed on to parseSendMessageResult.
            val error = json.optString("error", "").trim()
            if (error.isNotBlank()) {
                ChatAccessRevocationBoundary.report(request.ownerAppUserId, error)
            }
            // At this point the POST has already been made, yet the caller receives owner_changed
            // and not the parsed result.
            if (ApiClient.cachedUser()?.id != request.ownerAppUserId) {
                return@withContext ChatNativeApiClient.SendMessageResult(
                    false,
                    0L,
                    null,
                    false,
                    "owner_changed"
                )
            }
            ChatNativeApiClient.parseSendMessageResult(json)
        }

    /**
     * Returns null when the request is usable, otherwise a failed result for the first rule it
     * breaks, in the order shown. roomChatId may be 0, while the other ids must be positive.
     */
    internal fun validateSendRequest(request: SendRequest): ChatNativeApiClient.SendMessageResult? {
        if (request.ownerAppUserId <= 0L) {
            return ChatNativeApiClient.SendMessageResult(false, 0L, null, false, "auth_required")
        }
        if (request.roomId <= 0L) {
            return ChatNativeApiClient.SendMessageResult(false, 0L, null, false, "bad_room_id")
        }
        if (request.roomChatId < 0L) {
            return ChatNativeApiClient.SendMessageResult(
                false,
                0L,
                null,
                false,
                "bad_room_chat_id"
            )
        }
        if (request.mediaLibraryId <= 0L) {
            return ChatNativeApiClient.SendMessageResult(
                false,
                0L,
                null,
                false,
                "media_required"
            )
        }
        // After trimming, the id must be 16 to 64 characters long: one leading letter or digit,
        // then 15 to 63 characters from letters, digits and . _ : -. A 15-character id fails, and
        // a 16-character id starting with a letter passes.
        if (!request.clientMessageId.trim().matches(Regex("[A-Za-z0-9][A-Za-z0-9._:-]{15,63}"))) {
            return ChatNativeApiClient.SendMessageResult(
                false,
                0L,
                null,
                false,
                "bad_client_message_id"
            )
        }
        return null
    }

    /**
     * Every failure, including a malformed URL or an I/O error, becomes a JsonResponse, and
     * nothing is thrown. SocketTimeoutException maps to network_timeout and every other Throwable
     * to network_error.
     */
    internal fun executeJson(
        endpoint: String,
        method: String,
        token: String,
        body: ByteArray?
    ): JsonResponse {
        return try {
            val con = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                requestMethod = method
                // Redirects are not followed, and any 3xx reply is rejected below as
                // redirect_rejected.
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("User-Agent", "SampleService-Android/0.2.2 NativeChat")
                setRequestProperty("X-Grind-App", "android")
                if (body != null) {
                    doOutput = true
                    setRequestProperty(
                        "Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8"
                    )
                    // Fixed-length streaming needs the exact byte count, which is why body is
                    // already a finished ByteArray.
                    setFixedLengthStreamingMode(body.size)
                }
            }
            try {
                if (body != null) {
                    con.outputStream.use { output ->
                        output.write(body)
                        output.flush()
                    }
                }
                val code = con.responseCode
                if (code in 300..399) {
                    return JsonResponse(false, error = "redirect_rejected")
                }
                // Non-2xx bodies come from errorStream, which may be null; readResponseLimited
                // turns null into an empty string.
                val stream = if (code in 200..299) con.inputStream else con.errorStream
                val raw = readResponseLimited(stream)
                // An empty or oversized body is mapped from the status code. Here 404 means
                // mobile_api_not_installed, because no JSON explains the failure.
                if (raw.isBlank()) {
                    val error = when (code) {
                        HttpURLConnection.HTTP_UNAUTHORIZED -> "auth_required"
                        HttpURLConnection.HTTP_NOT_FOUND -> "mobile_api_not_installed"
                        429 -> "rate_limited"
                        in 500..599 -> "server_error"
                        else -> "empty_response"
                    }
                    return JsonResponse(false, error = error)
                }
                val json = runCatching { JSONObject(raw) }.getOrNull()
                    ?: return JsonResponse(false, error = "invalid_json")
                // A non-2xx reply whose JSON has ok=true falls through to success. Otherwise the
                // server's error field wins, and only if it is blank does the status code choose
                // the error, with 404 now meaning media_unavailable.
                if (code !in 200..299 && !json.optBoolean("ok", false)) {
                    return JsonResponse(
                        false,
                        json,
                        json.optString("error", "").trim().ifBlank {
                            when (code) {
                                HttpURLConnection.HTTP_UNAUTHORIZED -> "auth_required"
                                HttpURLConnection.HTTP_NOT_FOUND -> "media_unavailable"
                                429 -> "rate_limited"
                                in 500..599 -> "server_error"
                                else -> "request_failed"
                            }
                        }
                    )
                }
                // Any 2xx reply with a JSON object counts as transport success, so callers must
                // still check the payload's own ok or error fields.
                JsonResponse(true, json)
            } finally {
                // disconnect runs in finally, so it also runs after the early returns for
                // redirects, blank bodies and bad JSON.
                con.disconnect()
            }
        } catch (e: SocketTimeoutException) {
            JsonResponse(false, error = "network_timeout")
        } catch (e: Throwable) {
            JsonResponse(false, error = "network_error")
        }
    }

    /**
     * Returns null when the policy rejects the row. Width and height that are zero or negative
     * become null, a negative file size becomes 0, and the MIME type is lowercased with Locale.US.
     * A blank title becomes "GIF #" plus the id, so id 42 gives "GIF #42".
     */
    internal fun parseItem(row: JSONObject): ChatGifLibraryItem? {
        val id = row.optLong("id", 0L)
        val title = row.nullableJsonString("title").orEmpty().take(120)
        val url = row.nullableJsonString("url").orEmpty()
        val thumbUrl = row.nullableJsonString("thumb_url")
        val mimeType = row.nullableJsonString("mime_type").orEmpty().lowercase(Locale.US)
        val sizeBytes = row.optLong("file_size", 0L).coerceAtLeast(0L)
        val width = row.optInt("width", 0).takeIf { it > 0 }
        val height = row.optInt("height", 0).takeIf { it > 0 }
        if (!ChatGifLibraryPolicy.isSafeItem(id, url, thumbUrl, mimeType, sizeBytes, width, height)) {
            return null
        }
        return ChatGifLibraryItem(
            id = id,
            title = title.ifBlank { "GIF #$id" },
            url = url,
            thumbUrl = thumbUrl,
            mimeType = mimeType,
            fileSize = sizeBytes,
            width = width,
            height = height
        )
    }

    /**
     * Treats a missing key, JSON null, a blank string and the literal text "null" in any letter
     * case all as absent.
     */
    private fun JSONObject.nullableJsonString(name: String): String? {
        if (!has(name) || isNull(name)) return null
        return optString(name, "").trim().takeIf { it.isNotBlank() && !it.equals("null", true) }
    }

    private fun readResponseLimited(stream: InputStream?): String {
        if (stream == null) return ""
        stream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(16 * 1024)
            var total = 0L
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at end of stream, which ends the loop.
                if (read <= 0) break
                total += read
                // Once the total passes the limit, everything read so far is discarded and an
                // empty string is returned.
                if (total > MAX_RESPONSE_BYTES) return ""
                output.write(buffer, 0, read)
            }
            return output.toString(Charsets.UTF_8.name()).trim()
        }
    }

    /**
     * ok is true only for a parsed 2xx reply or a non-2xx reply whose JSON says ok=true. json can
     * be present even when ok is false, and error is empty on success.
     */
    internal data class JsonResponse(
        val ok: Boolean,
        val json: JSONObject? = null,
        val error: String = ""
    )
}
