package ru.ralmeno.app

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ChatNativeApiClient {
    private const val TAG = "ChatNativeApiClient"
    /**
     * 12 s for both connect and read.
     */
    private val DEFAULT_HTTP_TIMEOUT_PROFILE = HttpTimeoutProfile(12000, 12000)

    private class ResponseTooLargeException : Exception()

    suspend fun unregisterFcmToken(
        fcmToken: String,
        expectedOwnerAppUserId: Long
    ): FcmTokenResult = withContext(Dispatchers.IO) {
        // Blocking HttpURLConnection work is moved onto the IO dispatcher.
        unregisterFcmTokenWork(fcmToken, expectedOwnerAppUserId)
    }

    suspend fun getRoomChatNotifications(
        expectedOwnerAppUserId: Long,
        roomId: Long,
        roomChatId: Long
    ): RoomChatNotificationSettingsResult = withContext(Dispatchers.IO) {
        // The work function takes the owner id last, unlike this public signature.
        getRoomChatNotificationsWork(roomId, roomChatId, expectedOwnerAppUserId)
    }

    suspend fun setRoomChatNotifications(
        expectedOwnerAppUserId: Long,
        roomId: Long,
        roomChatId: Long,
        mode: NotificationMode
    ): FcmTokenResult = withContext(Dispatchers.IO) {
        setRoomChatNotificationsWork(roomId, roomChatId, expectedOwnerAppUserId, mode)
    }

    /**
     * true maps to ALL and false to MUTED.
     */
    suspend fun setRoomChatNotifications(
        expectedOwnerAppUserId: Long,
        roomId: Long,
        roomChatId: Long,
        enabled: Boolean
    ): FcmTokenResult = setRoomChatNotifications(
        expectedOwnerAppUserId = expectedOwnerAppUserId,
        roomId = roomId,
        roomChatId = roomChatId,
        mode = if (enabled) NotificationMode.ALL else NotificationMode.MUTED
    )

    /**
     * Returns null unless the cached user matches a positive expected id, a non-blank token exists
     * and the guard reports current at capture time.
     */
    private fun captureOwnerGuard(expectedOwnerAppUserId: Long): OwnerGuard? {
        if (expectedOwnerAppUserId <= 0L) return null
        val user = ApiClient.cachedUser() ?: return null
        if (user.id != expectedOwnerAppUserId) return null
        val appToken = ApiClient.currentAuthToken().trim()
        if (appToken.isBlank()) return null
        return OwnerGuard(expectedOwnerAppUserId, appToken).takeIf { it.isCurrent() }
    }

    private fun issueChatToken(
        appToken: String,
        timeoutProfile: HttpTimeoutProfile = DEFAULT_HTTP_TIMEOUT_PROFILE
    ): ChatTokenResult {
        val conn = (URL("https://service.example/api/mobile/chat/issue_token.php").openConnection() as HttpURLConnection).apply {
            connectTimeout = timeoutProfile.connectMs
            readTimeout = timeoutProfile.readMs
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "Acme-Android/0.1 NativeChat")
            setRequestProperty("X-Grind-App", "android")
            setRequestProperty("Authorization", "Bearer $appToken")
            // Redirects are not followed, so a 3xx comes back as the status code and the bearer
            // header is never re-sent to another location.
            instanceFollowRedirects = false
        }
        try {
            // Opens the output stream and writes nothing, so the POST goes out with an empty body;
            // the only credential is the Authorization header.
            conn.outputStream.use { out -> out.write(ByteArray(0)) }

            val code = conn.responseCode
            reportInternetHttpStatus("token_service", code)
            // Non-2xx bodies are still read so a server "error" string can reach the caller.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = try {
                readResponseBodyLimited(stream)
            } catch (_: ResponseTooLargeException) {
                // Oversized bodies get their own error code instead of the generic network error
                // below; finally still disconnects.
                return ChatTokenResult(ok = false, error = "response_too_large")
            }

            if (body.isBlank()) {
                return ChatTokenResult(ok = false, error = "empty_token_response")
            }

            val json = try {
                JSONObject(body)
            } catch (_: Throwable) {
                return ChatTokenResult(ok = false, error = "invalid_token_json")
            }

            // A missing "ok" reads as false, so only an explicit true passes.
            if (!json.optBoolean("ok", false)) {
                return ChatTokenResult(ok = false, error = json.optString("error", "chat_token_error"))
            }

            // With ok true but no "token" field, the result carries an empty string.
            return ChatTokenResult(
                ok = true,
                token = json.optString("token", "").trim()
            )
        } catch (e: Throwable) {
            Log.e(TAG, "Native exception", e)
            ChatTransportEvidence.reportTransportFailure("token_service", e.javaClass.simpleName)
            return ChatTokenResult(ok = false, error = "chat_token_network_error")
        } finally {
            // Runs on every early return above as well.
            conn.disconnect()
        }
    }

    // 3xx and 5xx count against the chat service; codes outside 200..599 against the transport.
    private fun reportChatHttpStatusBeforeBody(source: String, code: Int) {
        when {
            code in 500..599 || code in 300..399 ->
                ChatTransportEvidence.reportChatServiceFailure(source, "http_$code")
            code !in 200..599 ->
                ChatTransportEvidence.reportTransportFailure(source, "http_$code")
        }
    }

    /**
     * A 4xx that still parsed as JSON means the service kept its contract, so it counts as service
     * success alongside 2xx.
     */
    private fun reportChatJsonContractSuccess(source: String, code: Int) {
        if (code in 200..299 || code in 400..499) {
            ChatTransportEvidence.reportChatServiceSuccess(source)
        }
    }

    /**
     * Any 200..499 reply proves the network path reached the server, so 3xx and 4xx count as
     * internet success; 5xx blames the chat service and anything else blames the transport.
     */
    private fun reportInternetHttpStatus(source: String, code: Int) {
        when {
            code in 200..499 -> ChatTransportEvidence.reportInternetPathSuccess(source)
            code in 500..599 -> ChatTransportEvidence.reportChatServiceFailure(source, "http_$code")
            else -> ChatTransportEvidence.reportTransportFailure(source, "http_$code")
        }
    }

    private fun parseRooms(items: JSONArray): List<Room> {
        val out = mutableListOf<Room>()
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val id = item.optLong("id", 0L)
            // Non-object entries and entries without a positive id are dropped; counts and message
            // ids are clamped to at least 0.
            if (id <= 0L) continue
            // "title" falls back to "display_title", then to the default when blank;
            // "is_temporary" falls back to "is_ephemeral".
            out.add(
                Room(
                    id = id,
                    title = item.optString("title", item.optString("display_title", "Чат")).ifBlank { "Чат" },
                    meta = item.optString("meta", item.optString("display_meta", "")).trim(),
                    roomType = item.optString("room_type", "group"),
                    unreadCount = item.optInt("unread_count", 0).coerceAtLeast(0),
                    avatarUrl = item.optString("avatar_url", "").ifBlank { item.optString("avatar", "") }.trim(),
                    latestMessageId = item.optLong("last_message_id", 0L).coerceAtLeast(0L),
                    lastReadMessageId = item.optLong("last_read_message_id", 0L).coerceAtLeast(0L),
                    firstUnreadMessageId = item.optLong("first_unread_message_id", 0L).coerceAtLeast(0L),
                    isSecret = item.optBoolean("is_secret", false),
                    isTemporary = item.optBoolean("is_temporary", item.optBoolean("is_ephemeral", false))
                )
            )
        }
        return out
    }

    private fun parseRoomChats(items: JSONArray): List<RoomChat> {
        val out = mutableListOf<RoomChat>()
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val id = item.optLong("id", 0L)
            val roomId = item.optLong("room_id", 0L)
            // Both the chat id and its room id must be positive or the entry is dropped.
            if (id <= 0L || roomId <= 0L) continue
            out.add(
                RoomChat(
                    id = id,
                    roomId = roomId,
                    title = item.optString("title", "Общий чат").ifBlank { "Общий чат" },
                    description = item.optString("description", "").trim(),
                    slug = item.optString("slug", "").trim(),
                    isDefault = item.optBoolean("is_default", false),
                    unreadCount = item.optInt("unread_count", 0).coerceAtLeast(0),
                    lastReadMessageId = item.optLong("last_read_message_id", 0L).coerceAtLeast(0L),
                    firstUnreadMessageId = item.optLong("first_unread_message_id", 0L).coerceAtLeast(0L)
                )
            )
        }
        return out
    }

    private fun parseMessages(items: JSONArray): List<Message> {
        val out = mutableListOf<Message>()
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            parseMessage(item)?.let { out.add(it) }
        }
        return out
    }

    private fun parseMessage(item: JSONObject?): Message? {
        item ?: return null
        val id = item.optLong("id", 0L)
        if (id <= 0L) return null

        val reply = item.optJSONObject("reply")

        // A nested "reply" object wins over top-level keys; inside it the first positive id in key
        // order is used, e.g. {"id":0,"message_id":42} gives 42. No positive id gives 0.
        val replyToId = when {
            reply != null -> listOf(
                reply.optLong("id", 0L),
                reply.optLong("message_id", 0L),
                reply.optLong("reply_to", 0L),
                reply.optLong("reply_to_message_id", 0L)
            ).firstOrNull { it > 0L } ?: 0L

            else -> listOf(
                item.optLong("reply_to", 0L),
                item.optLong("reply_to_message_id", 0L)
            ).firstOrNull { it > 0L } ?: 0L
        }

        val isMe = item.optBoolean("is_me", false)
        val senderId = item.optLong("user_id", 0L)

        return Message(
            id = id,
            senderId = senderId,
            author = item.optString("author", "Пользователь").ifBlank { "Пользователь" },
            avatarUrl = item.optString("avatar_url", "").ifBlank { item.optString("avatar", "") }.trim(),
            text = item.optString("content", "").trim(),
            time = item.optString("time", "").trim(),
            createdAt = item.optString("created_at", "").trim(),
            isMe = isMe,
            isEdited = item.optBoolean("is_edited", false),
            replyToMessageId = replyToId,
            replyAuthor = reply?.optString("author", "")?.trim().orEmpty(),
            replyText = reply?.optString("text", "")?.trim().orEmpty(),
            deliveryStatus = item.optString("delivery_status", if (isMe) "sent" else "").trim().ifBlank {
                // Own messages fall back to "sent" when the status is missing or blank; others
                // fall back to "".
                if (isMe) "sent" else ""
            },
            reactions = parseReactions(item.optJSONArray("reactions") ?: JSONArray()),
            imageUrl = cleanMediaUrl(item.optString("image_url", "")),
            media = parseMediaAttachment(item.optJSONObject("media")),
            mediaDisplayAckRequired = item.optBoolean("media_display_ack_required", false),
            mediaKind = item.optString("media_kind", "").trim(),
            mediaWidth = item.optInt("image_width", 0).coerceAtLeast(0),
            mediaHeight = item.optInt("image_height", 0).coerceAtLeast(0),
            mentions = parseMentions(item.optJSONArray("mentions")),
            poll = parsePoll(item.optJSONObject("poll"))
        )
    }

}
