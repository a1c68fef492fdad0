package ru.ralmeno.app

import android.os.SystemClock
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ChatNativeApiClient {
    private const val BASE = "https://chat.app.example/api/mobile/chat"
    private const val MAIN_SITE_CHAT_TOKEN = "https://app.example/api/mobile/chat/issue_token.php"
    /**
     * 2 × 1024 × 1024 = 2,097,152 bytes.
     */
    private const val MAX_JSON_RESPONSE_BYTES = 2L * 1024L * 1024L

    /**
     * 12 s to connect and 12 s to read.
     */
    internal val DEFAULT_HTTP_TIMEOUT_PROFILE = HttpTimeoutProfile(
        connectTimeoutMs = 12_000,
        readTimeoutMs = 12_000
    )

    // Shorter timeouts for the first requests made when the chat is opened.
    internal val INITIAL_OPEN_HTTP_TIMEOUT_PROFILE = HttpTimeoutProfile(
        connectTimeoutMs = 2_500,
        readTimeoutMs = 3_500
    )

    private val chatIdentityLock = Any()
    private val chatAdminCapabilityCache = ChatAdminCapabilityOwnerCache()
    private val chatPinCapabilityCache = ChatPinCapabilityTargetCache()
    private val chatAdminCapabilityRequestSequence = AtomicLong(0L)
    /**
     * The clock is elapsedRealtime (ms since boot), so wall-clock changes do not affect reuse
     * windows.
     */
    private val chatTokenBurstReuseCache = ChatTokenBurstReuseCache(
        validityMarginMs = 5_000L,
        nowEpochMs = { SystemClock.elapsedRealtime() }
    )

    /**
     * Written only under chatIdentityLock but read without it in cachedChatUserId, so each write
     * replaces the whole object.
     */
    @Volatile
    private var cachedChatIdentity = CachedChatIdentity(ownerAppUserId = 0L, chatUserId = 0L)

    /**
     * Returns 0 when the owner is non-positive, differs from the signed-in user, or has no
     * positive cached id. 0 means unknown.
     */
    fun cachedChatUserId(expectedOwnerAppUserId: Long): Long {
        if (expectedOwnerAppUserId <= 0L) return 0L

        val currentOwnerAppUserId = ApiClient.cachedUser()?.id ?: 0L
        if (currentOwnerAppUserId != expectedOwnerAppUserId) return 0L

        val identity = cachedChatIdentity
        val chatUserId = identity.chatUserId.takeIf {
            identity.ownerAppUserId == expectedOwnerAppUserId && it > 0L
        } ?: 0L
        if (chatUserId <= 0L) return 0L

        return chatUserId
    }

    fun cachedCanManageMessages(expectedOwnerAppUserId: Long): Boolean {
        val currentOwnerAppUserId = ApiClient.cachedUser()?.id ?: 0L
        return chatAdminCapabilityCache.canManageMessages(expectedOwnerAppUserId, currentOwnerAppUserId)
    }

    fun cachedCanPinMessages(
        expectedOwnerAppUserId: Long,
        roomId: Long,
        roomChatId: Long
    ): Boolean {
        val currentOwnerAppUserId = ApiClient.cachedUser()?.id ?: 0L
        return chatPinCapabilityCache.canPinMessages(
            expectedOwnerAppUserId,
            currentOwnerAppUserId,
            roomId,
            roomChatId
        )
    }

    internal fun cacheCanManageMessagesIfCurrent(
        expectedOwnerAppUserId: Long,
        canManageMessages: Boolean,
        requestSequence: Long
    ): Boolean {
        return chatAdminCapabilityCache.updateIfCurrent(
            expectedOwnerAppUserId = expectedOwnerAppUserId,
            value = canManageMessages,
            requestSequence = requestSequence,
            currentOwnerAppUserId = { ApiClient.cachedUser()?.id ?: 0L }
        )
    }

    internal fun cacheCanPinMessagesIfCurrent(
        expectedOwnerAppUserId: Long,
        roomId: Long,
        roomChatId: Long,
        canPinMessages: Boolean,
        requestSequence: Long
    ): Boolean {
        return chatPinCapabilityCache.updateIfCurrent(
            expectedOwnerAppUserId = expectedOwnerAppUserId,
            roomId = roomId,
            roomChatId = roomChatId,
            value = canPinMessages,
            requestSequence = requestSequence,
            currentOwnerAppUserId = { ApiClient.cachedUser()?.id ?: 0L }
        )
    }

    /**
     * incrementAndGet starts at 1. Wrapping past Long.MAX_VALUE fails here instead of handing out
     * 0 or a negative sequence.
     */
    private fun nextChatAdminCapabilityRequestSequence(): Long {
        val sequence = chatAdminCapabilityRequestSequence.incrementAndGet()
        check(sequence > 0L) { "chat_admin_capability_request_sequence_overflow" }
        return sequence
    }

    /**
     * Owner is checked three times: before building, inside the lock, and after publishing. If the
     * signed-in user changes right after publishing, the new identity is rolled back, but only if
     * no other write replaced it. True means the identity is still the one published.
     */
    internal fun cacheChatUserIdIfCurrent(expectedOwnerAppUserId: Long, chatUserId: Long): Boolean {
        if (expectedOwnerAppUserId <= 0L || chatUserId <= 0L) return false
        if (ApiClient.cachedUser()?.id != expectedOwnerAppUserId) return false
        val nextIdentity = CachedChatIdentity(
            ownerAppUserId = expectedOwnerAppUserId,
            chatUserId = chatUserId
        )
        synchronized(chatIdentityLock) {
            if (ApiClient.cachedUser()?.id != expectedOwnerAppUserId) return false
            cachedChatIdentity = nextIdentity
        }
        if (ApiClient.cachedUser()?.id != expectedOwnerAppUserId) {
            synchronized(chatIdentityLock) {
                if (cachedChatIdentity == nextIdentity) {
                    cachedChatIdentity = CachedChatIdentity(ownerAppUserId = 0L, chatUserId = 0L)
                }
            }
            return false
        }
        // Read outside the lock, so a concurrent write makes this false even though the owner
        // still matches.
        return cachedChatIdentity == nextIdentity
    }

    /**
     * The sequence is drawn before the identity is cleared and is passed to both capability
     * caches' clearOwner.
     */
    internal fun clearCachedChatUserId(ownerAppUserId: Long) {
        if (ownerAppUserId <= 0L) return
        val requestSequence = nextChatAdminCapabilityRequestSequence()
        synchronized(chatIdentityLock) {
            if (cachedChatIdentity.ownerAppUserId == ownerAppUserId) {
                cachedChatIdentity = CachedChatIdentity(ownerAppUserId = 0L, chatUserId = 0L)
            }
        }
        chatAdminCapabilityCache.clearOwner(ownerAppUserId, requestSequence)
        chatPinCapabilityCache.clearOwner(ownerAppUserId, requestSequence)
        chatTokenBurstReuseCache.clearOwner(ownerAppUserId)
        ChatMediaRequestAuthorization.clearOwner(ownerAppUserId)
        ChatRealtimeCredentialManager.invalidateOwner(ownerAppUserId)
    }

    private fun rememberChatUserId(
        expectedOwnerAppUserId: Long,
        json: JSONObject,
        capabilityRequestSequence: Long? = null
    ) {
        // Key precedence is current_user_id, then chat_user_id, then user_id.
        // {"chat_user_id":7,"user_id":3} gives 7. If all are absent the result is 0, which
        // cacheChatUserIdIfCurrent rejects.
        val chatUserId = json.optLong(
            "current_user_id",
            json.optLong("chat_user_id", json.optLong("user_id", 0L))
        )
        val identityAccepted = cacheChatUserIdIfCurrent(expectedOwnerAppUserId, chatUserId)
        if (capabilityRequestSequence != null) {
            // Capabilities are taken only from a successful response whose identity was accepted.
            if (identityAccepted && json.opt("ok") == true) {
                // A missing or unparseable can_manage_messages is stored as false, not left
                // unchanged.
                val canManageMessages = ChatAdminCapabilityContract.parseAuthoritative(
                    true,
                    true,
                    json.opt("can_manage_messages")
                ) ?: false
                cacheCanManageMessagesIfCurrent(expectedOwnerAppUserId, canManageMessages, capabilityRequestSequence)
                val pinCapability = ChatPinCapabilityContract.parseAuthoritative(
                    true,
                    true,
                    json.opt("room_id"),
                    json.opt("room_chat_id"),
                    json.opt("can_pin_messages")
                )
                // Without a usable room/pin triple, the owner's pin entries are cleared rather
                // than kept.
                if (pinCapability == null) {
                    chatPinCapabilityCache.clearOwner(expectedOwnerAppUserId, capabilityRequestSequence)
                } else {
                    cacheCanPinMessagesIfCurrent(
                        expectedOwnerAppUserId,
                        pinCapability.roomId,
                        pinCapability.roomChatId,
                        pinCapability.canPinMessages,
                        capabilityRequestSequence
                    )
                }
            }
        }
    }

    internal fun parseSendMessageResult(json: JSONObject): SendMessageResult {
        val messageId = json.optLong("message_id", 0L)
        val deduplicated = json.optBoolean("deduplicated", false)
        // A failed response still reports message_id, clamped to at least 0. The error defaults to
        // "server_error".
        if (!json.optBoolean("ok", false)) {
            return SendMessageResult(
                ok = false,
                messageId = messageId.coerceAtLeast(0L),
                deduplicated = deduplicated,
                error = json.optString("error", "server_error")
            )
        }

        // The embedded message is dropped when message_id is positive and differs from its id.
        val canonical = parseMessage(json.optJSONObject("message"))
            ?.takeIf { messageId <= 0L || it.id == messageId }
        // message_id 0 with an embedded message of id 42 gives 42. message_id 15 always wins.
        val canonicalId = when {
            messageId > 0L -> messageId
            canonical != null -> canonical.id
            else -> 0L
        }

        return SendMessageResult(
            ok = true,
            messageId = canonicalId,
            canonicalMessage = canonical,
            deduplicated = deduplicated
        )
    }

    suspend fun rooms(): RoomsResult = withContext(Dispatchers.IO) {
        fetchRooms()
    }

    /**
     * Generic mobile chat JSON request; [pathAndQuery] may include a query string.
     */
    internal suspend fun mobileChatJson(
        pathAndQuery: String,
        timeoutProfile: HttpTimeoutProfile = DEFAULT_HTTP_TIMEOUT_PROFILE
    ): JSONObject = mobileChatJsonForOwner(
        expectedOwnerAppUserId = 0L,
        pathAndQuery = pathAndQuery,
        timeoutProfile = timeoutProfile
    )

    internal suspend fun mobileChatJsonForOwner(
        expectedOwnerAppUserId: Long,
        pathAndQuery: String,
        timeoutProfile: HttpTimeoutProfile = DEFAULT_HTTP_TIMEOUT_PROFILE
    ): JSONObject = withContext(Dispatchers.IO) {
        fetchMobileChatJsonForOwner(pathAndQuery, timeoutProfile, expectedOwnerAppUserId)
    }

    internal suspend fun mobileChatPostJsonForOwner(
        expectedOwnerAppUserId: Long,
        path: String,
        fields: Array<out Pair<String, String?>>
    ): JSONObject = withContext(Dispatchers.IO) {
        fetchMobileChatPostJsonForOwner(path, expectedOwnerAppUserId, fields)
    }

    suspend fun roomChats(roomId: Long): RoomChatsResult = withContext(Dispatchers.IO) {
        fetchRoomChats(roomId)
    }

    suspend fun messages(
        roomId: Long,
        roomChatId: Long,
        beforeId: Long? = null,
        aroundId: Long? = null
    ): MessagesResult = withContext(Dispatchers.IO) {
        fetchMessages(roomId, roomChatId, beforeId, aroundId)
    }

    suspend fun messagesCalendar(
        roomId: Long,
        roomChatId: Long,
        year: Int,
        month: Int
    ): MessagesCalendarResult = withContext(Dispatchers.IO) {
        fetchMessagesCalendar(roomId, roomChatId, year, month)
    }

    /**
     * The query is trimmed before encoding. URLEncoder turns spaces into '+'.
     */
    internal fun buildMessagesSearchUrl(roomId: Long, roomChatId: Long, query: String, limit: Int = 50): String {
        val encRoom = URLEncoder.encode(roomId.toString(), "UTF-8")
        val encChat = URLEncoder.encode(roomChatId.toString(), "UTF-8")
        val encQ = URLEncoder.encode(query.trim(), "UTF-8")
        val encLimit = URLEncoder.encode(limit.toString(), "UTF-8")
        return "$BASE/messages_search.php?room_id=$encRoom&room_chat_id=$encChat&q=$encQ&limit=$encLimit"
    }

    suspend fun searchMessages(
        roomId: Long,
        roomChatId: Long,
        query: String,
        limit: Int = 50
    ): SearchMessagesResult = withContext(Dispatchers.IO) {
        fetchSearchMessages(query, roomId, roomChatId, limit)
    }

    suspend fun pinnedMessages(roomId: Long, roomChatId: Long): PinnedMessagesResult =
        withContext(Dispatchers.IO) {
            fetchPinnedMessages(roomId, roomChatId)
        }

    internal fun buildMessagesMediaUrl(
        roomId: Long,
        roomChatId: Long,
        category: String,
        beforeId: Long? = null,
        limit: Int = 40
    ): String {
        val encRoom = URLEncoder.encode(roomId.toString(), "UTF-8")
        val encChat = URLEncoder.encode(roomChatId.toString(), "UTF-8")
        // category is trimmed, so " photos " and "photos" give the same URL.
        val encCat = URLEncoder.encode(category.trim(), "UTF-8")
        // limit is clamped to 1..100: 0 becomes 1 and 500 becomes 100.
        val encLimit = URLEncoder.encode(limit.coerceIn(1, 100).toString(), "UTF-8")
        // A null or non-positive beforeId omits before_id entirely, so the first page is
        // requested.
        val beforeParam = beforeId
            ?.takeIf { it > 0L }
            ?.let { "&before_id=${URLEncoder.encode(it.toString(), "UTF-8")}" }
            .orEmpty()
        return "$BASE/messages_media.php?room_id=$encRoom&room_chat_id=$encChat&category=$encCat&limit=$encLimit$beforeParam"
    }

    suspend fun messagesMedia(
        roomId: Long,
        roomChatId: Long,
        category: String = "photos",
        beforeId: Long? = null,
        limit: Int = 40
    ): ChatMediaGalleryResult = withContext(Dispatchers.IO) {
        fetchMessagesMedia(roomId, roomChatId, category, beforeId, limit)
    }

}
