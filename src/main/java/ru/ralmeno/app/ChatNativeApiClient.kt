/*
 * Wraps the mobile chat HTTP API for the app. Each public suspend function switches to the IO
 * dispatcher and hands off to a fetch or block helper; those helpers get a chat token from
 * issueCurrentChatToken and then call getJson or postJson. Requests run under
 * ChatAuthSessionMutationGate with an OwnerGuard, which records the signed-in user id and app
 * token. The guard is checked again around each network step, so a response that arrives after a
 * sign-out or account switch comes back as owner_changed. Bodies are capped at 2 MiB, parsed into
 * the nested data classes and reported to ChatTransportEvidence. The cached chat user identity and
 * the capability caches are all keyed by owner app user id: rememberChatUserId fills them and
 * clearCachedChatUserId wipes them.
 */
package ru.ralmeno.app

import android.os.SystemClock
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ChatNativeApiClient {
    /**
     * Root of the chat endpoints. buildMessagesSearchUrl and buildMessagesMediaUrl append a php
     * path and an encoded query to it.
     */
    private const val BASE = "https://chat.app.example/api/mobile/chat"
    private const val MAIN_SITE_CHAT_TOKEN = "https://app.example/api/mobile/chat/issue_token.php"
    private const val MAX_JSON_RESPONSE_BYTES = 2L * 1024L * 1024L

    /**
     * Used by getJson and by token issuing when the caller gives no profile: 12 s to connect and
     * 12 s between reads. HttpTimeoutProfile's init block rejects zero or negative values.
     */
    internal val DEFAULT_HTTP_TIMEOUT_PROFILE = HttpTimeoutProfile(
        connectMs = 12_000,
        readMs = 12_000
    )

    // Shorter timeouts for the first requests made when the chat is opened.
    internal val INITIAL_OPEN_HTTP_TIMEOUT_PROFILE = HttpTimeoutProfile(
        connectMs = 2_500,
        readMs = 3_500
    )

    private val chatIdentityLock = Any()
    /**
     * Caches whether the owner may manage messages. Updates and clears carry a request sequence
     * taken from chatAdminCapabilityRequestSequence.
     */
    private val chatAdminCapabilityCache = ChatAdminCapabilityOwnerCache()
    /**
     * Caches pin permission for one room and room chat per owner. Like the admin cache, it takes
     * request sequences on update and clear.
     */
    private val chatPinCapabilityCache = ChatPinCapabilityTargetCache()
    /**
     * Shared counter behind nextChatAdminCapabilityRequestSequence. It gives capability requests
     * and owner clears one numbering.
     */
    private val chatAdminCapabilityRequestSequence = AtomicLong(0L)
    /**
     * Lets read-only requests share a chat token issued within the last 5000 ms. Time comes from
     * elapsedRealtime, so changing the wall clock does not stretch or cut the window.
     */
    private val chatTokenBurstReuseCache = ChatTokenBurstReuseCache(
        reuseWindowMs = 5_000L,
        elapsedRealtimeMs = { SystemClock.elapsedRealtime() }
    )

    /**
     * Volatile so every thread sees the latest identity without locking. An ownerAppUserId of 0
     * marks the empty identity.
     */
    @Volatile
    private var cachedChatIdentity = CachedChatIdentity(ownerAppUserId = 0L, chatUserId = 0L)

    /**
     * Returns 0 unless three things hold: the expected owner is positive, it matches the signed-in
     * user, and the cached identity belongs to that owner with a positive chat id. Example: cache
     * (owner 7, chat 42) with user 7 signed in gives 42 for expected 7. If user 9 is signed in, it
     * gives 0.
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

    /**
     * Passes the signed-in user id at call time, so the cache can refuse to answer for an owner
     * who is no longer signed in.
     */
    fun cachedCanManageMessages(expectedOwnerAppUserId: Long): Boolean {
        val currentOwnerAppUserId = ApiClient.cachedUser()?.id ?: 0L
        return chatAdminCapabilityCache.canManageMessages(expectedOwnerAppUserId, currentOwnerAppUserId)
    }

    /**
     * Same owner check as cachedCanManageMessages. The answer is also scoped to the given room and
     * room chat pair.
     */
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

    /**
     * The owner is passed as a lambda so the cache reads the signed-in user at the moment it
     * decides, not when the response was parsed.
     */
    internal fun cacheCanManageMessagesIfCurrent(
        expectedOwnerAppUserId: Long,
        canManageMessages: Boolean,
        requestSequence: Long
    ): Boolean {
        return chatAdminCapabilityCache.updateIfCurrent(
            expectedOwnerAppUserId = expectedOwnerAppUserId,
            canManageMessages = canManageMessages,
            requestSequence = requestSequence,
            currentOwnerAppUserId = { ApiClient.cachedUser()?.id ?: 0L }
        )
    }

    /**
     * Pin counterpart of cacheCanManageMessagesIfCurrent. The room and room chat ids identify
     * which chat the stored flag covers.
     */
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
            canPinMessages = canPinMessages,
            requestSequence = requestSequence,
            currentOwnerAppUserId = { ApiClient.cachedUser()?.id ?: 0L }
        )
    }

    /**
     * The first value is 1. If the counter ever wraps to zero or below, check throws
     * IllegalStateException rather than handing out a sequence the caches could confuse with an
     * older one.
     */
    internal fun nextChatAdminCapabilityRequestSequence(): Long {
        val sequence = chatAdminCapabilityRequestSequence.incrementAndGet()
        check(sequence > 0L) { "chat_admin_capability_request_sequence_overflow" }
        return sequence
    }

    /**
     * Check, write, recheck. It stores the identity only while expectedOwnerAppUserId is still
     * signed in, and returns true only if the stored value is still this identity afterwards. Zero
     * or negative ids are refused at once.
     */
    internal fun cacheChatUserIdIfCurrent(expectedOwnerAppUserId: Long, chatUserId: Long): Boolean {
        if (expectedOwnerAppUserId <= 0L || chatUserId <= 0L) return false
        if (ApiClient.cachedUser()?.id != expectedOwnerAppUserId) return false
        val nextIdentity = CachedChatIdentity(
            ownerAppUserId = expectedOwnerAppUserId,
            chatUserId = chatUserId
        )
        // The owner is rechecked under the lock because the user may have changed between the
        // first check and taking the lock.
        synchronized(chatIdentityLock) {
            if (ApiClient.cachedUser()?.id != expectedOwnerAppUserId) return false
            cachedChatIdentity = nextIdentity
        }
        // The user can still change just after the write. In that case the write is undone, so
        // another account never finds this chat id.
        if (ApiClient.cachedUser()?.id != expectedOwnerAppUserId) {
            synchronized(chatIdentityLock) {
                // Reset only if nothing has replaced the identity meanwhile, so a newer write by
                // another caller survives.
                if (cachedChatIdentity == nextIdentity) {
                    cachedChatIdentity = CachedChatIdentity(ownerAppUserId = 0L, chatUserId = 0L)
                }
            }
            return false
        }
        // Read without the lock. A concurrent clear or write between here and the store makes this
        // false.
        return cachedChatIdentity == nextIdentity
    }

    /**
     * Wipes everything held for one owner: the identity, both capability caches, burst-reused
     * tokens, media authorization and realtime credentials. Identities of other owners are left
     * alone, and a nonpositive id does nothing.
     */
    internal fun clearCachedChatUserId(ownerAppUserId: Long) {
        if (ownerAppUserId <= 0L) return
        // A fresh sequence is drawn before clearing. The capability caches get a number larger
        // than any sequence handed out earlier.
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

    /**
     * Takes the chat user id from a server response and, when a capability sequence is given, also
     * the admin and pin capabilities. Id precedence is current_user_id, then chat_user_id, then
     * user_id. Example: {"chat_user_id":5,"user_id":3} yields 5.
     */
    internal fun rememberChatUserId(
        expectedOwnerAppUserId: Long,
        json: JSONObject,
        capabilityRequestSequence: Long? = null
    ) {
        val chatUserId = json.optLong(
            "current_user_id",
            json.optLong("chat_user_id", json.optLong("user_id", 0L))
        )
        val identityAccepted = cacheChatUserIdIfCurrent(expectedOwnerAppUserId, chatUserId)
        // Callers that pass no sequence update only the identity and never touch capabilities.
        if (capabilityRequestSequence != null) {
            // Capabilities are taken only from a successful response whose identity was accepted.
            if (identityAccepted && json.opt("ok") == true) {
                // A null parse result is stored as false, so the admin flag is never left at an
                // older true after an ok response.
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
                // Without a valid pin capability in the response, the owner's pin entries are
                // cleared under this same sequence instead of keeping stale values.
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

    /**
     * Turns a send response into SendMessageResult. On failure a negative message_id is clamped to
     * 0 and the error defaults to server_error.
     */
    internal fun parseSendMessageResult(json: JSONObject): SendMessageResult {
        val messageId = json.optLong("message_id", 0L)
        val deduplicated = json.optBoolean("deduplicated", false)
        if (!json.optBoolean("ok", false)) {
            return SendMessageResult(
                ok = false,
                messageId = messageId.coerceAtLeast(0L),
                deduplicated = deduplicated,
                error = json.optString("error", "server_error")
            )
        }

        // The embedded message is kept only if it agrees with message_id, or if message_id is
        // absent. Example: message_id 10 with message.id 11 drops the message and keeps 10.
        val canonical = parseMessage(json.optJSONObject("message"))
            ?.takeIf { messageId <= 0L || it.id == messageId }
        // message_id wins when positive; otherwise the embedded message's id is used. Example:
        // message_id 0 with message.id 11 gives 11. With neither present, the id is 0 but ok is
        // still true.
        val canonicalId = when {
            messageId > 0L -> messageId
            canonical != null -> canonical.id
            else -> 0L
        }

        return SendMessageResult(
            ok = true,
            messageId = canonicalId,
            message = canonical,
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

    /**
     * The blocking request runs on the IO dispatcher. The expected owner goes to the helper so the
     * request can be bound to that user.
     */
    internal suspend fun mobileChatJsonForOwner(
        expectedOwnerAppUserId: Long,
        pathAndQuery: String,
        timeoutProfile: HttpTimeoutProfile = DEFAULT_HTTP_TIMEOUT_PROFILE
    ): JSONObject = withContext(Dispatchers.IO) {
        fetchMobileChatJsonForOwner(pathAndQuery, timeoutProfile, expectedOwnerAppUserId)
    }

    /**
     * The vararg form fields are spread unchanged into the blocking POST helper.
     */
    internal suspend fun mobileChatPostJsonForOwner(
        expectedOwnerAppUserId: Long,
        path: String,
        vararg fields: Pair<String, String>
    ): JSONObject = withContext(Dispatchers.IO) {
        fetchMobileChatPostJsonForOwner(path, expectedOwnerAppUserId, *fields)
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
     * Each parameter is URL-encoded and the query is trimmed first. The limit is not clamped here.
     * Example: query " hi there " becomes q=hi+there, because URLEncoder writes a space as '+'.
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

    /**
     * The limit is clamped to 1..100 and before_id is added only for a positive id. Example: limit
     * 500 with beforeId 0 gives limit=100 and no before_id parameter.
     */
    internal fun buildMessagesMediaUrl(
        roomId: Long,
        roomChatId: Long,
        category: String,
        beforeId: Long? = null,
        limit: Int = 40
    ): String {
        val encRoom = URLEncoder.encode(roomId.toString(), "UTF-8")
        val encChat = URLEncoder.encode(roomChatId.toString(), "UTF-8")
        val encCat = URLEncoder.encode(category.trim(), "UTF-8")
        val encLimit = URLEncoder.encode(limit.coerceIn(1, 100).toString(), "UTF-8")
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

    /**
     * Entries that are not objects, or whose id is not positive, are skipped. Blank author, title
     * and category fall back to defaults. URLs pass through cleanMediaUrl, so a link that does not
     * look like media becomes "".
     */
    internal fun parseMediaGalleryItems(array: JSONArray, defaultCategory: String): List<ChatMediaGalleryItem> {
        val out = ArrayList<ChatMediaGalleryItem>(array.length())
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            val id = item.optLong("id", 0L)
            if (id <= 0L) continue
            out.add(
                ChatMediaGalleryItem(
                    id = id,
                    userId = item.optLong("user_id", 0L),
                    author = item.optString("author", "Пользователь").trim().ifBlank { "Пользователь" },
                    createdAt = item.optString("created_at", "").trim(),
                    dateStr = item.optString("date_str", "").trim(),
                    monthLabel = item.optString("month_label", "").trim(),
                    category = item.optString("category", defaultCategory).trim().ifBlank { defaultCategory },
                    title = item.optString("title", "Медиафайл").trim().ifBlank { "Медиафайл" },
                    url = cleanMediaUrl(item.optString("url", "")),
                    thumbUrl = cleanMediaUrl(item.optString("thumb_url", "")),
                    width = item.optInt("width", 0),
                    height = item.optInt("height", 0),
                    durationMs = item.optLong("duration_ms", 0L),
                    durationFormatted = item.optString("duration_formatted", "").trim(),
                    fileSize = item.optLong("file_size", 0L),
                    fileSizeFormatted = item.optString("file_size_formatted", "").trim(),
                    mimeType = item.optString("mime_type", "").trim(),
                    mediaType = item.optString("media_type", "").trim(),
                    linkUrl = item.optString("link_url", "").trim(),
                    snippet = item.optString("snippet", "").trim()
                )
            )
        }
        return out
    }

    // Accepts either an array of day objects or an object keyed by day number.
    internal fun parseCalendarDays(daysPayload: Any?): List<CalendarDay> {
        val out = ArrayList<CalendarDay>()
        when (daysPayload) {
            is JSONArray -> {
                for (i in 0 until daysPayload.length()) {
                    val item = daysPayload.optJSONObject(i) ?: continue
                    val day = item.optInt("day", 0)
                    // A missing count is taken as one message on that day.
                    val count = item.optInt("count", 1)
                    val messageId = item.optLong(
                        "first_message_id",
                        item.optLong("firstMessageId", item.optLong("message_id", 0L))
                    )
                    if (day in 1..31 && messageId > 0L) out.add(CalendarDay(day, count, messageId))
                }
            }
            is JSONObject -> {
                val keys = daysPayload.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Keys that are not integers are skipped. Example: {"5":{...},"x":{...}} keeps
                    // only day 5.
                    val day = key.toIntOrNull() ?: continue
                    val raw = daysPayload.opt(key)
                    val item = raw as? JSONObject
                    if (item != null) {
                        val count = item.optInt("count", 1)
                        val messageId = item.optLong(
                            "first_message_id",
                            item.optLong("firstMessageId", item.optLong("message_id", 0L))
                        )
                        if (messageId > 0L) out.add(CalendarDay(day, count, messageId))
                    } else {
                        // A bare number value is the day's first message id, with a count of 1.
                        // Example: {"5":120} gives CalendarDay(5, 1, 120).
                        val messageId = (raw as? Number)?.toLong() ?: 0L
                        if (messageId > 0L) out.add(CalendarDay(day, 1, messageId))
                    }
                }
            }
        }
        // Duplicate days are kept. sortedBy is stable, so equal days stay in the order they were
        // read.
        return out.sortedBy { it.day }
    }

    suspend fun mentionParticipants(roomId: Long, roomChatId: Long, query: String = ""): MentionParticipantsResult = withContext(Dispatchers.IO) {
        mentionParticipantsBlock(roomId, roomChatId, query)
    }

    suspend fun linkPreview(url: String): LinkPreview = withContext(Dispatchers.IO) {
        linkPreviewBlock(url)
    }

    /**
     * The default owner is read from the signed-in user when the call is made, before switching to
     * the IO dispatcher, so the send is bound to whoever started it.
     */
    suspend fun sendMessage(roomId: Long, roomChatId: Long, text: String, replyToMessageId: Long? = null, mentionUserIds: List<Long> = emptyList(), clientMessageId: String = "", expectedOwnerAppUserId: Long = ApiClient.cachedUser()?.id ?: 0L): SendMessageResult = withContext(Dispatchers.IO) {
        sendMessageBlock(text, roomId, roomChatId, clientMessageId, expectedOwnerAppUserId, replyToMessageId, mentionUserIds)
    }

    suspend fun startDirect(userId: Long, expectedOwnerAppUserId: Long = ApiClient.cachedUser()?.id ?: 0L): StartDirectResult = withContext(Dispatchers.IO) {
        startDirectBlock(userId, expectedOwnerAppUserId)
    }

    suspend fun editMessage(messageId: Long, text: String, expectedOwnerAppUserId: Long = ApiClient.cachedUser()?.id ?: 0L): EditMessageResult = withContext(Dispatchers.IO) {
        editMessageBlock(messageId, text, expectedOwnerAppUserId)
    }

    suspend fun deleteMessage(messageId: Long, expectedOwnerAppUserId: Long = ApiClient.cachedUser()?.id ?: 0L): DeleteMessageResult = withContext(Dispatchers.IO) {
        deleteMessageBlock(messageId, expectedOwnerAppUserId)
    }

    suspend fun toggleReaction(messageId: Long, reactionKey: String, expectedOwnerAppUserId: Long = ApiClient.cachedUser()?.id ?: 0L): ToggleReactionResult = withContext(Dispatchers.IO) {
        toggleReactionBlock(reactionKey, messageId, expectedOwnerAppUserId)
    }

    suspend fun pinMessage(roomId: Long, roomChatId: Long, messageId: Long, pinned: Boolean, expectedOwnerAppUserId: Long = ApiClient.cachedUser()?.id ?: 0L): PinMessageResult = withContext(Dispatchers.IO) {
        pinMessageBlock(roomId, roomChatId, pinned, messageId, expectedOwnerAppUserId)
    }

    suspend fun createPoll(roomId: Long, roomChatId: Long, question: String, options: List<String>, isAnonymous: Boolean = true, allowsMultipleAnswers: Boolean = false, expectedOwnerAppUserId: Long = ApiClient.cachedUser()?.id ?: 0L): PollResult = withContext(Dispatchers.IO) {
        createPollBlock(question, options, expectedOwnerAppUserId, roomId, roomChatId, isAnonymous, allowsMultipleAnswers)
    }

    suspend fun votePoll(pollId: Long, optionIds: List<Int>, expectedOwnerAppUserId: Long = ApiClient.cachedUser()?.id ?: 0L): PollResult = withContext(Dispatchers.IO) {
        votePollBlock(pollId, optionIds, expectedOwnerAppUserId)
    }

    suspend fun retractVote(pollId: Long, expectedOwnerAppUserId: Long = ApiClient.cachedUser()?.id ?: 0L): PollResult = withContext(Dispatchers.IO) {
        retractVoteBlock(pollId, expectedOwnerAppUserId)
    }

    suspend fun closePoll(pollId: Long, expectedOwnerAppUserId: Long = ApiClient.cachedUser()?.id ?: 0L): PollResult = withContext(Dispatchers.IO) {
        closePollBlock(pollId, expectedOwnerAppUserId)
    }

    suspend fun fetchPoll(pollId: Long = 0L, messageId: Long = 0L, expectedOwnerAppUserId: Long = ApiClient.cachedUser()?.id ?: 0L): PollResult = withContext(Dispatchers.IO) {
        fetchPollBlock(pollId, messageId, expectedOwnerAppUserId)
    }

    /**
     * An ok response marks the probe captured before the request as authorized. Any other response
     * reports its error string, which is "" when the error field is missing, against the owner.
     */
    private fun observeChatAuthorizationContract(
        ownerAppUserId: Long,
        probe: ChatAccessRevocationProbe?,
        json: JSONObject
    ) {
        if (json.optBoolean("ok", false)) {
            ChatAccessRevocationBoundary.markAuthorized(probe)
        } else {
            ChatAccessRevocationBoundary.report(ownerAppUserId, json.optString("error", ""))
        }
    }

    // Runs the GET under the auth session mutation gate, bound to the token's owner.
    internal fun getJson(
        url: String,
        tokenResult: ChatTokenResult,
        timeoutProfile: HttpTimeoutProfile = DEFAULT_HTTP_TIMEOUT_PROFILE
    ): JsonResult {
        // A failed or blank token returns chat_token_error at once, with no gate and no network
        // call.
        if (!tokenResult.ok || tokenResult.token.isBlank()) return JsonResult(false, null, "chat_token_error")
        // The guard is built from the owner the token was issued for, not from whoever is signed
        // in now.
        val guard = OwnerGuard(tokenResult.ownerAppUserId, tokenResult.ownerAppToken)
        return ChatAuthSessionMutationGate.withMutation {
            executeGetJson(url, tokenResult.token, guard, timeoutProfile)
        }
    }

    // Results are dropped whenever the signed-in owner changes while the request is in flight.
    private fun executeGetJson(
        url: String,
        chatToken: String,
        ownerGuard: OwnerGuard,
        timeoutProfile: HttpTimeoutProfile
    ): JsonResult {
        // The guard is checked before connecting, again before the status is read, after parsing
        // and after observing authorization. A sign-out at any of these points ends the call with
        // owner_changed.
        if (!ownerGuard.isCurrent()) return JsonResult(ok = false, error = "owner_changed")
        val ownerAppUserId = ownerGuard.ownerAppUserId
        // The probe is captured before the connection is opened, so the authorization result
        // applies to the state seen when the request began.
        val accessProbe = ChatAccessRevocationBoundary.capture(ownerAppUserId)
        // openConnection does not connect yet. The request is sent when responseCode is first
        // read.
        val conn = (URL(url).openConnection() as HttpURLConnection)
        conn.connectTimeout = timeoutProfile.connectMs
        conn.readTimeout = timeoutProfile.readMs
        conn.requestMethod = "GET"
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "GRIND-MEDIA-Android/0.1 NativeChat")
        conn.setRequestProperty("X-Grind-App", "android")
        conn.setRequestProperty("X-Grind-Chat-Media-Auth", "1")
        conn.setRequestProperty("Authorization", "Bearer $chatToken")
        // Redirects are not followed, so the bearer token is never resent to another location. A
        // 3xx response is reported as a chat service failure and then usually ends as
        // empty_response.
        conn.instanceFollowRedirects = false
        return try {
            // A return inside try still runs the finally block, so the connection is disconnected
            // on every path.
            if (!ownerGuard.isCurrent()) return JsonResult(ok = false, error = "owner_changed")

            val status = conn.responseCode
            reportChatHttpStatusBeforeBody("mobile_get", status)
            // Non-2xx bodies are read from errorStream, which may be null; readResponseBodyLimited
            // turns null into "".
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = try {
                readResponseBodyLimited(stream)
            } catch (e: ResponseTooLargeException) {
                ChatTransportEvidence.reportChatServiceFailure(
                    source = "mobile_get",
                    detail = "response_too_large"
                )
                return JsonResult(
                    ok = false,
                    error = "response_too_large"
                )
            }
            if (text.isBlank()) {
                ChatTransportEvidence.reportChatServiceFailure(
                    source = "mobile_get",
                    detail = "empty_response"
                )
                // A blank body with status 404 is read as the mobile API being absent on the
                // server. Any other status gives empty_response.
                return JsonResult(
                    ok = false,
                    error = if (status == 404) "mobile_api_not_installed" else "empty_response"
                )
            }
            val json = try {
                // JSONObject throws for anything but a JSON object, so a top-level array or plain
                // text ends as invalid_json.
                JSONObject(text)
            } catch (e: Throwable) {
                ChatTransportEvidence.reportChatServiceFailure(
                    source = "mobile_get",
                    detail = "invalid_json"
                )
                return JsonResult(
                    ok = false,
                    error = "invalid_json"
                )
            }
            if (!ownerGuard.isCurrent()) return JsonResult(ok = false, error = "owner_changed")
            observeChatAuthorizationContract(ownerAppUserId, accessProbe, json)
            if (!ownerGuard.isCurrent()) return JsonResult(ok = false, error = "owner_changed")
            reportChatJsonContractSuccess(
                source = "mobile_get",
                code = status
            )
            // ok here means a JSON object was received and parsed. The server's own "ok" field may
            // still be false and is left for callers to read.
            JsonResult(
                ok = true,
                json = json
            )
        } catch (t: Throwable) {
            Log.e("ChatNativeApiClient", "Native exception", t)
            ChatTransportEvidence.reportTransportFailure(
                source = "mobile_get",
                detail = t.javaClass.simpleName
            )
            JsonResult(
                ok = false,
                error = "network_error"
            )
        } finally {
            conn.disconnect()
        }
    }

    /**
     * With a guard, the POST runs inside the mutation gate and is bound to that owner. Without
     * one, it runs directly and no owner checks are made.
     */
    internal fun postJson(url: String, chatToken: String, body: String, ownerGuard: OwnerGuard? = null): JsonResult {
        if (ownerGuard != null) {
            return ChatAuthSessionMutationGate.withMutation {
                executePostJson(url, chatToken, body, ownerGuard)
            }
        }
        return executePostJson(url, chatToken, body, null)
    }

    private fun executePostJson(
        url: String,
        chatToken: String,
        body: String,
        ownerGuard: OwnerGuard?
    ): JsonResult {
        if (ownerGuard?.isCurrent() == false) return JsonResult(ok = false, error = "owner_changed")
        // Without a guard, the id of the currently signed-in user is used only for the access
        // probe and authorization reporting.
        val ownerAppUserId = ownerGuard?.ownerAppUserId ?: (ApiClient.cachedUser()?.id ?: 0L)
        val accessProbe = ChatAccessRevocationBoundary.capture(ownerAppUserId)
        val conn = (URL(url).openConnection() as HttpURLConnection)
        // POSTs use fixed 12000 ms timeouts; no timeout profile applies on this path.
        conn.connectTimeout = 12000
        conn.readTimeout = 12000
        conn.requestMethod = "POST"
        // doOutput turns on the request body, which is written below.
        conn.doOutput = true
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        conn.setRequestProperty("User-Agent", "GRIND-MEDIA-Android/0.1 NativeChat")
        conn.setRequestProperty("X-Grind-App", "android")
        conn.setRequestProperty("X-Grind-Chat-Media-Auth", "1")
        conn.setRequestProperty("Authorization", "Bearer $chatToken")
        conn.instanceFollowRedirects = false
        return try {
            if (ownerGuard?.isCurrent() == false) return JsonResult(ok = false, error = "owner_changed")
            // The body is sent as UTF-8 bytes, and use closes the output stream before the
            // response is read.
            conn.outputStream.use { out -> out.write(body.toByteArray(Charsets.UTF_8)) }
            if (ownerGuard?.isCurrent() == false) return JsonResult(ok = false, error = "owner_changed")

            val status = conn.responseCode
            reportChatHttpStatusBeforeBody("mobile_post", status)
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = try {
                readResponseBodyLimited(stream)
            } catch (e: ResponseTooLargeException) {
                ChatTransportEvidence.reportChatServiceFailure(
                    source = "mobile_post",
                    detail = "response_too_large"
                )
                return JsonResult(
                    ok = false,
                    error = "response_too_large"
                )
            }
            if (text.isBlank()) {
                ChatTransportEvidence.reportChatServiceFailure(
                    source = "mobile_post",
                    detail = "empty_response"
                )
                return JsonResult(
                    ok = false,
                    error = if (status == 404) "mobile_api_not_installed" else "empty_response"
                )
            }
            val json = try {
                JSONObject(text)
            } catch (e: Throwable) {
                ChatTransportEvidence.reportChatServiceFailure(
                    source = "mobile_post",
                    detail = "invalid_json"
                )
                return JsonResult(
                    ok = false,
                    error = "invalid_json"
                )
            }
            // Authorization is observed before the final owner check, so the result is reported
            // even if the owner changes at this step.
            observeChatAuthorizationContract(ownerAppUserId, accessProbe, json)
            if (ownerGuard?.isCurrent() == false) return JsonResult(ok = false, error = "owner_changed")
            reportChatJsonContractSuccess(
                source = "mobile_post",
                code = status
            )
            JsonResult(
                ok = true,
                json = json
            )
        } catch (t: Throwable) {
            Log.e("ChatNativeApiClient", "Native exception", t)
            ChatTransportEvidence.reportTransportFailure(
                source = "mobile_post",
                detail = t.javaClass.simpleName
            )
            JsonResult(
                ok = false,
                error = "network_error"
            )
        } finally {
            conn.disconnect()
        }
    }

    /**
     * A failed or blank token gives chat_token_error. Otherwise the POST is bound to the token's
     * owner and app token through an OwnerGuard.
     */
    internal fun postJson(url: String, result: ChatTokenResult, body: String): JsonResult {
        if (!result.ok || result.token.isBlank()) {
            return JsonResult(ok = false, error = "chat_token_error")
        }
        val ownerGuard = OwnerGuard(
            ownerAppUserId = result.ownerAppUserId,
            appToken = result.ownerAppToken
        )
        return postJson(url, result.token, body, ownerGuard)
    }

    /**
     * Issues a chat token bound to the signed-in user and the app token. A positive
     * expectedOwnerAppUserId that differs from the current user gives owner_changed. A missing
     * user or blank app token gives auth_required, which is also reported. Zero skips the owner
     * match.
     */
    internal fun issueCurrentChatToken(
        allowReadOnlyBurstReuse: Boolean = false,
        timeoutProfile: HttpTimeoutProfile = DEFAULT_HTTP_TIMEOUT_PROFILE,
        expectedOwnerAppUserId: Long = 0L
    ): ChatTokenResult {
        val user = ApiClient.cachedUser()
        val currentOwnerAppUserId = user?.id ?: 0L
        val appToken = ApiClient.currentAuthToken().trim()
        if (expectedOwnerAppUserId > 0L && currentOwnerAppUserId != expectedOwnerAppUserId) {
            return ChatTokenResult(ok = false, error = "owner_changed")
        }
        if (currentOwnerAppUserId <= 0L || appToken.isBlank()) {
            ChatAccessRevocationBoundary.report(currentOwnerAppUserId, "auth_required")
            return ChatTokenResult(ok = false, error = "auth_required")
        }

        val ownerAppUserId = currentOwnerAppUserId
        // Compares against the id and trimmed app token read at the start. A sign-out, account
        // switch or token refresh during issuing makes it false.
        fun ownerStillAuthorized(): Boolean {
            val currentUser = ApiClient.cachedUser()
            return currentUser?.id == ownerAppUserId &&
                ApiClient.currentAuthToken().trim() == appToken
        }
        if (!ownerStillAuthorized()) return ChatTokenResult(ok = false, error = "owner_changed")
        // Read-only callers may share a recently issued token for the same owner and app token.
        // Otherwise the burst cache calls the lambda to issue a new one.
        if (allowReadOnlyBurstReuse) {
            val burstResult = chatTokenBurstReuseCache.resolve(
                ownerAppUserId = ownerAppUserId,
                appToken = appToken,
                isStillCurrent = ::ownerStillAuthorized
            ) {
                val issued = issueChatToken(appToken, timeoutProfile)
                ChatTokenBurstIssueResult(
                    ok = issued.ok,
                    token = issued.token,
                    error = issued.error
                )
            }
            // A failed token issue is reported. A usable token is handed to media authorization
            // only if the same owner and app token are still in place.
            if (!burstResult.ok) {
                ChatAccessRevocationBoundary.report(ownerAppUserId, burstResult.error)
            } else if (burstResult.token.isNotBlank() && ownerStillAuthorized()) {
                ChatMediaRequestAuthorization.rememberIssuedChatToken(
                    ownerAppUserId = ownerAppUserId,
                    appToken = appToken,
                    chatToken = burstResult.token
                )
            }
            // The owner fields are filled here so getJson and postJson can build their OwnerGuard
            // from the result.
            return ChatTokenResult(
                ok = burstResult.ok,
                token = burstResult.token,
                error = burstResult.error,
                ownerAppUserId = ownerAppUserId,
                ownerAppToken = appToken
            )
        }
        // issueChatToken leaves the owner fields at their defaults, so copy stamps them with the
        // snapshot used for the request.
        val result = issueChatToken(appToken, timeoutProfile).copy(
            ownerAppUserId = ownerAppUserId,
            ownerAppToken = appToken
        )
        if (!result.ok) {
            ChatAccessRevocationBoundary.report(ownerAppUserId, result.error)
        } else {
            // A token issued for a user who signed out meanwhile is discarded rather than
            // returned.
            if (!ownerStillAuthorized()) return ChatTokenResult(ok = false, error = "owner_changed")
            if (result.token.isNotBlank()) {
                ChatMediaRequestAuthorization.rememberIssuedChatToken(
                    ownerAppUserId = ownerAppUserId,
                    appToken = appToken,
                    chatToken = result.token
                )
            }
        }
        return result
    }

    /**
     * Keys and values are URL-encoded and joined with '&'. Example: ("a","x y") and ("b","&") give
     * a=x+y&b=%26. No fields give "".
     */
    internal fun formBody(vararg fields: Pair<String, String>): String {
        return fields.joinToString("&") { (key, value) ->
            URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
        }
    }

    suspend fun currentChatToken(): String = withContext(Dispatchers.IO) {
        // Any failure gives "", so callers check for blank rather than for an error.
        issueCurrentChatToken().takeIf { it.ok }?.token.orEmpty()
    }

    // A chat token alone carries no chat user id, expiry or room grants; the socket needs the
    // credential that realtime_token.php issues (LoadRealtimeToken.kt).
    suspend fun realtimeToken(): RealtimeTokenResult = withContext(Dispatchers.IO) {
        loadRealtimeToken()
    }

    // Returns null unless every entry is a positive id in strictly ascending order.
    internal fun strictPositiveLongList(json: JSONObject, name: String, limit: Int): List<Long>? {
        // A missing array or one longer than limit gives null, while an empty array gives an empty
        // list. Numbers go through toLong, so 3.7 counts as 3. Strings are trimmed and parsed, and
        // any other entry counts as 0, which fails.
        val array = json.optJSONArray(name) ?: return null
        if (array.length() > limit) return null
        val values = ArrayList<Long>(array.length())
        var previous = 0L
        for (index in 0 until array.length()) {
            val value = when (val raw = array.opt(index)) {
                is Number -> raw.toLong()
                is String -> raw.trim().toLongOrNull() ?: 0L
                else -> 0L
            }
            // Each value must be positive and larger than the one before. Example: [3,5,9] passes,
            // [3,3] gives null, and ["4",2] gives null.
            if (value <= 0L || value <= previous) return null
            values.add(value)
            previous = value
        }
        return values
    }

    /**
     * Accepts only integral boxed values, so a Double such as 5.0 or the string "5" gives 0. Zero
     * and negative values also give 0.
     */
    internal fun strictPositiveLong(json: JSONObject, name: String): Long {
        return when (val value = json.opt(name)) {
            is Long -> value
            is Int -> value.toLong()
            is Short -> value.toLong()
            is Byte -> value.toLong()
            else -> 0L
        }.takeIf { it > 0L } ?: 0L
    }

    suspend fun registerFcmToken(
        fcmToken: String,
        platform: String,
        installId: String,
        registrationId: String,
        revokeSecret: String,
        appVersion: String,
        deviceName: String,
        soundEnabled: Boolean,
        expectedOwnerAppUserId: Long
    ): FcmTokenResult = withContext(Dispatchers.IO) {
        // fcm_register.php answers with the chat user id that ChatFcmTokenManager records.
        registerFcmTokenWork(fcmToken, expectedOwnerAppUserId, platform, installId, registrationId, revokeSecret, appVersion, deviceName, soundEnabled)
    }

    private const val TAG = "ChatNativeApiClient"

    suspend fun unregisterFcmToken(
        fcmToken: String,
        expectedOwnerAppUserId: Long
    ): FcmTokenResult = withContext(Dispatchers.IO) {
        unregisterFcmTokenWork(fcmToken, expectedOwnerAppUserId)
    }

    suspend fun getRoomChatNotifications(
        expectedOwnerAppUserId: Long,
        roomId: Long,
        roomChatId: Long
    ): RoomChatNotificationSettingsResult = withContext(Dispatchers.IO) {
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
     * true maps to ALL and false to MUTED. This overload never selects MENTIONS_ONLY.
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
     * Returns null if the expected owner is not positive, nobody is signed in, a different user is
     * signed in, or the app token is blank. takeIf runs the guard's own check once more before
     * handing it out.
     */
    internal fun captureOwnerGuard(expectedOwnerAppUserId: Long): OwnerGuard? {
        if (expectedOwnerAppUserId <= 0L) return null
        val user = ApiClient.cachedUser() ?: return null
        if (user.id != expectedOwnerAppUserId) return null
        val appToken = ApiClient.currentAuthToken().trim()
        if (appToken.isBlank()) return null
        return OwnerGuard(expectedOwnerAppUserId, appToken).takeIf { it.isCurrent() }
    }

    /**
     * Exchanges the app token, sent as a bearer token, for a chat token with an empty POST.
     * Network, size and parse problems come back as ChatTokenResult errors rather than exceptions.
     */
    internal fun issueChatToken(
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
            instanceFollowRedirects = false
        }
        try {
            // Opening the output stream and writing zero bytes sends the POST with an empty body.
            conn.outputStream.use { out -> out.write(ByteArray(0)) }

            val code = conn.responseCode
            // Token calls use their own status reporting, in which any 2xx to 4xx answer counts as
            // internet path success.
            reportInternetHttpStatus("token_service", code)
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = try {
                readResponseBodyLimited(stream)
            } catch (_: ResponseTooLargeException) {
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

            if (!json.optBoolean("ok", false)) {
                // The server's error string is passed through, with chat_token_error when it is
                // absent.
                return ChatTokenResult(ok = false, error = json.optString("error", "chat_token_error"))
            }

            // A missing token field gives ok with a blank token. getJson and postJson then return
            // chat_token_error.
            return ChatTokenResult(
                ok = true,
                token = json.optString("token", "").trim()
            )
        } catch (e: Throwable) {
            Log.e(TAG, "Native exception", e)
            ChatTransportEvidence.reportTransportFailure("token_service", e.javaClass.simpleName)
            return ChatTokenResult(ok = false, error = "chat_token_network_error")
        } finally {
            conn.disconnect()
        }
    }

    // 3xx and 5xx count against the chat service; codes outside 200..599 against the transport.
    private fun reportChatHttpStatusBeforeBody(source: String, code: Int) {
        // 2xx and 4xx report nothing here; they are judged once the body is parsed. Example: 302
        // and 503 are chat service failures. -1, which HttpURLConnection gives for an invalid
        // response, is a transport failure.
        when {
            code in 500..599 || code in 300..399 ->
                ChatTransportEvidence.reportChatServiceFailure(source, "http_$code")
            code !in 200..599 ->
                ChatTransportEvidence.reportTransportFailure(source, "http_$code")
        }
    }

    private fun reportChatJsonContractSuccess(source: String, code: Int) {
        // A 4xx answer that still carries a JSON body counts as the chat service working, as a 2xx
        // does. 3xx and 5xx never reach a success report.
        if (code in 200..299 || code in 400..499) {
            ChatTransportEvidence.reportChatServiceSuccess(source)
        }
    }

    private fun reportInternetHttpStatus(source: String, code: Int) {
        when {
            // 200..499 proves the path to the server works. 5xx blames the service, and anything
            // else, such as -1, blames the transport.
            code in 200..499 -> ChatTransportEvidence.reportInternetPathSuccess(source)
            code in 500..599 -> ChatTransportEvidence.reportChatServiceFailure(source, "http_$code")
            else -> ChatTransportEvidence.reportTransportFailure(source, "http_$code")
        }
    }

    /**
     * Entries without a positive id are skipped. The title falls back from title to display_title
     * to a fixed default. Counts and message ids are clamped to zero or more. is_ephemeral is used
     * when is_temporary is missing.
     */
    internal fun parseRooms(items: JSONArray): List<Room> {
        val out = mutableListOf<Room>()
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val id = item.optLong("id", 0L)
            if (id <= 0L) continue
            out.add(
                Room(
                    id = id,
                    title = item.optString("title", item.optString("display_title", "Чат")).ifBlank { "Чат" },
                    meta = item.optString("meta", item.optString("display_meta", "")).trim(),
                    roomType = item.optString("room_type", "group"),
                    unreadCount = item.optInt("unread_count", 0).coerceAtLeast(0),
                    avatarUrl = item.optString("avatar_url", "").ifBlank { item.optString("avatar", "") }.trim(),
                    lastMessageId = item.optLong("last_message_id", 0L).coerceAtLeast(0L),
                    lastReadMessageId = item.optLong("last_read_message_id", 0L).coerceAtLeast(0L),
                    firstUnreadMessageId = item.optLong("first_unread_message_id", 0L).coerceAtLeast(0L),
                    isSecret = item.optBoolean("is_secret", false),
                    isTemporary = item.optBoolean("is_temporary", item.optBoolean("is_ephemeral", false))
                )
            )
        }
        return out
    }

    /**
     * Both the chat id and its room id must be positive, or the entry is dropped.
     */
    internal fun parseRoomChats(items: JSONArray): List<RoomChat> {
        val out = mutableListOf<RoomChat>()
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val id = item.optLong("id", 0L)
            val roomId = item.optLong("room_id", 0L)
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

    internal fun parseMessages(items: JSONArray): List<Message> {
        val out = mutableListOf<Message>()
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            // Entries that parseMessage rejects, such as those without a positive id, are left out
            // instead of failing the whole list.
            parseMessage(item)?.let { out.add(it) }
        }
        return out
    }

    /**
     * A message needs a positive id. When a reply object is present, its id, message_id, reply_to
     * and reply_to_message_id are tried in that order. Example: {"reply":{"message_id":8}} gives
     * reply id 8.
     */
    private fun parseMessage(item: JSONObject?): Message? {
        item ?: return null
        val id = item.optLong("id", 0L)
        if (id <= 0L) return null

        val reply = item.optJSONObject("reply")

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
            userId = senderId,
            author = item.optString("author", "Пользователь").ifBlank { "Пользователь" },
            avatarUrl = item.optString("avatar_url", "").ifBlank { item.optString("avatar", "") }.trim(),
            content = item.optString("content", "").trim(),
            time = item.optString("time", "").trim(),
            createdAt = item.optString("created_at", "").trim(),
            isMe = isMe,
            isEdited = item.optBoolean("is_edited", false),
            replyToMessageId = replyToId,
            replyAuthor = reply?.optString("author", "")?.trim().orEmpty(),
            replyText = reply?.optString("text", "")?.trim().orEmpty(),
            deliveryStatus = item.optString("delivery_status", if (isMe) "sent" else "").trim().ifBlank {
                if (isMe) "sent" else ""
            },
            reactions = parseReactions(item.optJSONArray("reactions") ?: JSONArray()),
            imageUrl = cleanMediaUrl(item.optString("image_url", "")),
            media = parseMediaAttachment(item.optJSONObject("media")),
            mediaDisplayAckRequired = item.optBoolean("media_display_ack_required", false),
            mediaKind = item.optString("media_kind", "").trim(),
            imageWidth = item.optInt("image_width", 0).coerceAtLeast(0),
            imageHeight = item.optInt("image_height", 0).coerceAtLeast(0),
            mentions = parseMentions(item.optJSONArray("mentions")),
            poll = parsePoll(item.optJSONObject("poll"))
        )
    }

    /**
     * Returns null for a missing poll or one without a positive id. Option vote counts fall back
     * from votes_count to votes. A non-numeric my_votes entry reads as 0.
     */
    fun parsePoll(json: JSONObject?): Poll? {
        json ?: return null
        val id = json.optLong("id", 0L)
        if (id <= 0L) return null
        val question = json.optString("question", "").trim()
        val optionsJson = json.optJSONArray("options")
        val options = ArrayList<PollOption>()
        if (optionsJson != null) {
            for (i in 0 until optionsJson.length()) {
                val item = optionsJson.optJSONObject(i) ?: continue
                options.add(PollOption(
                    id = item.optInt("id", 0),
                    text = item.optString("text", "").trim(),
                    votesCount = item.optInt("votes_count", item.optInt("votes", 0)),
                    percent = item.optInt("percent", 0),
                    isVoted = item.optBoolean("is_voted", false),
                ))
            }
        }
        val myVotesJson = json.optJSONArray("my_votes")
        val myVotes = ArrayList<Int>()
        if (myVotesJson != null) {
            for (i in 0 until myVotesJson.length()) myVotes.add(myVotesJson.optInt(i))
        }
        return Poll(
            id = id,
            messageId = json.optLong("message_id", 0L),
            creatorUserId = json.optLong("creator_user_id", 0L),
            question = question,
            isAnonymous = json.optBoolean("is_anonymous", true),
            allowsMultipleAnswers = json.optBoolean("allows_multiple_answers", false),
            isQuiz = json.optBoolean("is_quiz", false),
            correctOptionId = if (json.has("correct_option_id") && !json.isNull("correct_option_id")) json.optInt("correct_option_id") else null,
            isClosed = json.optBoolean("is_closed", false),
            closedAt = if (json.has("closed_at") && !json.isNull("closed_at")) json.optString("closed_at").takeIf { it.isNotBlank() } else null,
            totalVotes = json.optInt("total_votes", 0),
            totalVoters = json.optInt("total_voters", 0),
            myVotes = myVotes,
            hasVoted = json.optBoolean("has_voted", myVotes.isNotEmpty() || options.any { it.isVoted }),
            options = options,
        )
    }

    private fun parseMentions(items: JSONArray?): List<Mention> {
        if (items == null || items.length() == 0) return emptyList()
        val result = ArrayList<Mention>(items.length())
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val userId = item.optLong("user_id", 0L)
            val name = item.optString("name", "").trim()
            val token = item.optString("token", "").trim()
            val avatarUrl = item.optString("avatar_url", "").trim()
            if (userId <= 0L && name.isBlank() && token.isBlank()) continue
            result.add(
                Mention(
                    userId = userId,
                    name = name,
                    token = token.ifBlank { if (name.isNotBlank()) "@$name" else "" },
                    avatarUrl = avatarUrl,
                )
            )
        }
        return result
    }

    /**
     * Returns null when cleanMediaUrl rejects the url, so a message never carries an attachment
     * without a usable link.
     */
    private fun parseMediaAttachment(item: JSONObject?): MediaAttachment? {
        item ?: return null
        val url = cleanMediaUrl(item.optString("url"))
        if (url.isBlank()) return null
        return MediaAttachment(
            id = item.optLong("id", 0L),
            type = item.optString("type", "").trim(),
            url = url,
            thumbUrl = cleanMediaUrl(item.optString("thumb_url")),
            mimeType = item.optString("mime_type", "").trim(),
            title = item.optString("title", "").trim(),
            kind = item.optString("kind", "").trim(),
            width = item.optInt("width", 0).coerceAtLeast(0),
            height = item.optInt("height", 0).coerceAtLeast(0),
        )
    }

    /**
     * A looser filter than cleanMediaUrl: it drops blanks, placeholder words and non-http(s)
     * values, and keeps any other http(s) URL.
     */
    internal fun cleanPreviewMediaUrl(raw: String?): String {
        val value = raw.orEmpty().trim()
        if (value.isBlank()) return ""
        val lower = value.lowercase()
        if (lower == "0" || lower == "null" || lower == "undefined" || lower == "false" || lower == "none") return ""
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return ""
        return value
    }

    // Keeps only http(s) URLs that look like media; returns "" for anything else.
    internal fun cleanMediaUrl(raw: String?): String {
        val value = raw.orEmpty().trim()
        if (value.isBlank()) return ""
        val lower = value.lowercase()
        // Placeholder words that servers emit for "no value" are compared case-insensitively after
        // trimming.
        if (lower == "0" || lower == "null" || lower == "undefined" || lower == "false" || lower == "none") return ""
        if (value == "/" || value == "//") return ""
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) return ""
        val pathLower = lower.substringBefore('?').substringBefore('#').trimEnd('/')
        if (pathLower == "https://chat.appsite.example" || pathLower == "https://appsite.example") return ""
        // URLs the upload policy treats as protected delivery links are kept before any of the
        // shape checks below.
        if (ChatUploadedMediaUrlPolicy.isProtectedDeliveryUrl(value)) return value
        if (pathLower.contains("/api/chat_media.php")) return value
        // If parsing fails or there is no host, the host is "", so no host rule can match.
        val host = runCatching { URI(value).host?.lowercase().orEmpty() }.getOrDefault("")
        if (host.contains("tenor.com") || host.contains("giphy.com") || host.contains("suno.ai") ||
            host.contains("suno.com") || host.contains("cdn.") || host.contains("cloudinary.com") ||
            host.contains("twimg.com") || host.contains("vk.com") || host.contains("userapi.com") ||
            host.contains("telegram.org")
        ) return value
        if (pathLower.contains("/assets/chat-media/") || pathLower.contains("/uploads/") ||
            pathLower.contains("/media/") || pathLower.contains("/stickers/") || pathLower.contains("/gifs/")) return value
        val hasExt = listOf(
            ".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp", ".svg",
            ".mp4", ".webm", ".mov", ".mkv",
            ".mp3", ".wav", ".ogg", ".m4a", ".aac", ".flac",
            ".pdf", ".doc", ".docx", ".xls", ".xlsx", ".txt", ".zip", ".rar",
        ).any { pathLower.endsWith(it) }
        if (hasExt) return value
        // This last test runs on the whole lowercased URL, including the query, and matches
        // substrings such as "gif" or "image" anywhere in it.
        val looksLikeMediaQuery = lower.contains("format=gif") || lower.contains(".gif") || lower.contains("gif") ||
            lower.contains("sticker") || lower.contains("image") || lower.contains("ext=gif") ||
            lower.contains("ext=png") || lower.contains("ext=jpg") || lower.contains("ext=webp") ||
            lower.contains("ext=mp4") || lower.contains("ext=mp3") || lower.contains("mime=image") ||
            lower.contains("mime=video") || lower.contains("mime=audio")
        return if (looksLikeMediaQuery) value else ""
    }

    /**
     * Authors come from the first of reactors, authors, users, reacted_users or members that is an
     * array. The name falls back through several fields to a default.
     */
    private fun parseReactionAuthors(item: JSONObject): List<ReactionAuthor> {
        val rawAuthors = item.optJSONArray("reactors")
            ?: item.optJSONArray("authors")
            ?: item.optJSONArray("users")
            ?: item.optJSONArray("reacted_users")
            ?: item.optJSONArray("members")
            ?: return emptyList()
        val result = ArrayList<ReactionAuthor>()
        val seen = HashSet<String>()
        for (i in 0 until rawAuthors.length()) {
            val author = rawAuthors.optJSONObject(i) ?: continue
            val userId = author.optLong("user_id", author.optLong("id", 0L))
            val name = author.optString("name", "")
                .ifBlank { author.optString("username", "") }
                .ifBlank { author.optString("display_name", "") }
                .ifBlank { author.optString("author", "") }
                .trim()
                .ifBlank { "Пользователь" }
            val avatar = author.optString("avatar_url", "")
                .ifBlank { author.optString("avatar", "") }
                .ifBlank { author.optString("photo", "") }
                .trim()
            val initial = author.optString("initial", "")
                .trim()
                .ifBlank { name.firstOrNull()?.uppercaseChar()?.toString().orEmpty() }
                .ifBlank { "\u0432\u0402\u045e" }
            val me = author.optBoolean("is_me", false)
            // Authors are deduplicated by user id, or by lowercase name when no id is present, and
            // the first occurrence wins. Example: two entries with id 4 give one author.
            val key = if (userId > 0L) "id:$userId" else "name:${name.lowercase()}"
            if (seen.add(key)) {
                result.add(
                    ReactionAuthor(
                        userId = userId,
                        name = name,
                        avatarUrl = avatar,
                        initial = initial,
                        isMe = me,
                    )
                )
            }
        }
        return result
    }

    /**
     * Missing objects and non-positive ids give null, and a blank author gets the default name.
     */
    internal fun parsePinnedMessage(item: JSONObject?): PinnedMessage? {
        item ?: return null
        val id = item.optLong("id", 0L)
        if (id <= 0L) return null
        return PinnedMessage(
            id = id,
            author = item.optString("author", "Пользователь").trim().ifBlank { "Пользователь" },
            text = item.optString("text", "").trim(),
        )
    }

    /**
     * Reactions without a key or with a count of zero or less are dropped. The emoji defaults to
     * the key.
     */
    private fun parseReactions(items: JSONArray): List<Reaction> {
        val result = ArrayList<Reaction>()
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val key = item.optString("key", "").trim()
            if (key.isBlank()) continue
            val emoji = item.optString("emoji", key).trim().ifBlank { key }
            val count = item.optInt("count", 0).coerceAtLeast(0)
            if (count <= 0) continue
            result.add(
                Reaction(
                    key = key,
                    emoji = emoji,
                    count = count,
                    mine = item.optBoolean("mine", false),
                    authors = parseReactionAuthors(item),
                )
            )
        }
        return result
    }

    /**
     * Reads in 16 KiB chunks and throws ResponseTooLargeException once more than 2,097,152 bytes
     * have arrived, so a body of exactly 2 MiB still passes. A null stream gives "". The text is
     * decoded as UTF-8 and trimmed.
     */
    private fun readResponseBodyLimited(stream: InputStream?): String {
        stream ?: return ""
        stream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(16 * 1024)
            var total = 0L
            while (true) {
                val read = input.read(buffer)
                // read gives -1 at the end of the stream. A 0 also stops the loop.
                if (read <= 0) break
                total += read.toLong()
                if (total > 2L * 1024L * 1024L) {
                    throw ResponseTooLargeException()
                }
                output.write(buffer, 0, read)
            }
            return output.toString(Charsets.UTF_8.name()).trim()
        }
    }

    // Nested value classes that describe cached chat identity, calendar days and chat media gallery data.
    private data class CachedChatIdentity(val ownerAppUserId: Long, val chatUserId: Long)
    /**
     * One day of the month that has messages, with its message count and the id to jump to.
     */
    data class CalendarDay(val day: Int, val count: Int, val firstMessageId: Long)

    /**
     * Per-category totals for the media gallery. Each defaults to 0 when the server omits it.
     */
    data class ChatMediaGalleryCounts(
        val photos: Int = 0,
        val audio: Int = 0,
        val files: Int = 0,
        val links: Int = 0,
    )

    data class ChatMediaGalleryItem(
        val id: Long,
        val userId: Long,
        val author: String,
        val createdAt: String,
        val dateStr: String,
        val monthLabel: String,
        val category: String,
        val title: String,
        val url: String,
        val thumbUrl: String = "",
        val width: Int = 0,
        val height: Int = 0,
        val durationMs: Long = 0L,
        val durationFormatted: String = "",
        val fileSize: Long = 0L,
        val fileSizeFormatted: String = "",
        val mimeType: String = "",
        val mediaType: String = "",
        val linkUrl: String = "",
        val snippet: String = "",
    )

    /**
     * Nested result and settings types for media galleries, chat tokens, message
     * edits and deletions, FCM registration, HTTP timeouts and raw JSON payloads.
     */
    data class EditMessageResult(
        val ok: Boolean,
        val messageId: Long = 0L,
        val error: String = ""
    )

    data class DeleteMessageResult(
        val ok: Boolean,
        val messageId: Long = 0L,
        val messageDeleted: Boolean = false,
        val permanentMediaDeleted: Boolean = false,
        val error: String = ""
    )

    data class FcmTokenResult(
        val ok: Boolean,
        val chatUserId: Long = 0L,
        val error: String = ""
    )

    data class ChatMediaGalleryResult(
        val ok: Boolean,
        val roomId: Long = 0L,
        val roomChatId: Long = 0L,
        val category: String = "photos",
        val counts: ChatMediaGalleryCounts = ChatMediaGalleryCounts(),
        val items: List<ChatMediaGalleryItem> = emptyList(),
        val hasMore: Boolean = false,
        val error: String = ""
    )

    /**
     * ok with a non-blank token is what getJson and postJson accept. The owner fields record who
     * the token was issued for, and getJson and postJson build their OwnerGuard from them.
     */
    internal data class ChatTokenResult(
        val ok: Boolean,
        val token: String = "",
        val error: String = "",
        val ownerAppUserId: Long = 0L,
        val ownerAppToken: String = ""
    )

    /**
     * json is set only when ok is true. error holds a client-side code such as owner_changed or
     * network_error.
     */
    internal data class JsonResult(
        val ok: Boolean,
        val json: JSONObject? = null,
        val error: String = ""
    )

    /**
     * Timeouts in milliseconds for HttpURLConnection. Construction throws IllegalArgumentException
     * if either value is not positive.
     */
    data class HttpTimeoutProfile(
        val connectMs: Int,
        val readMs: Int
    ) {
        init {
            require(connectMs > 0 && readMs > 0)
        }
    }

    data class LinkPreview(
        val ok: Boolean,
        val url: String = "",
        val siteName: String = "",
        val title: String = "",
        val description: String = "",
        val image: String = "",
        val videoUrl: String = "",
        val videoType: String = "",
        val audioUrl: String = "",
        val playerUrl: String = "",
        val error: String = ""
    )

    data class MediaAttachment(
        val id: Long = 0L,
        val type: String = "",
        val url: String = "",
        val thumbUrl: String = "",
        val mimeType: String = "",
        val title: String = "",
        val kind: String = "",
        val width: Int = 0,
        val height: Int = 0
    )

    data class Mention(
        val userId: Long = 0L,
        val name: String = "",
        val token: String = "",
        val avatarUrl: String = ""
    )

    data class MentionParticipantsResult(
        val ok: Boolean,
        val roomId: Long = 0L,
        val roomChatId: Long = 0L,
        val participants: List<MentionParticipant> = emptyList(),
        val truncated: Boolean = false,
        val error: String = ""
    )

    data class MentionParticipant(
        val userId: Long,
        val name: String,
        val avatarUrl: String = "",
        val lastMessageId: Long = 0L
    )

    data class MessagesCalendarResult(
        val ok: Boolean,
        val roomId: Long = 0L,
        val roomChatId: Long = 0L,
        val year: Int = 0,
        val month: Int = 0,
        val days: List<CalendarDay> = emptyList(),
        val error: String = ""
    )

    data class Message(
        val id: Long,
        val userId: Long,
        val author: String,
        val avatarUrl: String,
        val content: String,
        val time: String,
        val createdAt: String,
        val isMe: Boolean,
        val isEdited: Boolean,
        val replyToMessageId: Long,
        val replyAuthor: String,
        val replyText: String,
        val deliveryStatus: String,
        val reactions: List<Reaction>,
        val imageUrl: String = "",
        val media: MediaAttachment? = null,
        val mediaDisplayAckRequired: Boolean = false,
        val mediaKind: String = "",
        val imageWidth: Int = 0,
        val imageHeight: Int = 0,
        val mentions: List<Mention> = emptyList(),
        val poll: Poll? = null
    )

    data class MessagesResult(
        val ok: Boolean,
        val roomId: Long = 0L,
        val roomChatId: Long = 0L,
        val messages: List<Message> = emptyList(),
        val hasMoreOlder: Boolean = false,
        val pinnedMessage: PinnedMessage? = null,
        val error: String = ""
    )

    data class PinMessageResult(
        val ok: Boolean,
        val roomId: Long = 0L,
        val roomChatId: Long = 0L,
        val messageId: Long = 0L,
        val error: String = ""
    )

    data class PinnedMessagesResult(
        val ok: Boolean,
        val roomId: Long = 0L,
        val roomChatId: Long = 0L,
        val pinnedMessages: List<PinnedMessage> = emptyList(),
        val messages: List<Message> = emptyList(),
        val error: String = ""
    )

    data class PinnedMessage(
        val id: Long,
        val author: String,
        val text: String
    )

    /**
     * wireValue is the string sent to the server for each mode.
     */
    enum class NotificationMode(val wireValue: String) {
        ALL("all"),
        MENTIONS_ONLY("mentions"),
        MUTED("muted");

        companion object {
            /**
             * Input is trimmed and lowercased with Locale.US, so the result does not depend on the
             * device's locale. Null and unknown values fall back to ALL or MUTED depending on
             * enabledFallback. Example: " Mention " gives MENTIONS_ONLY, and "weird" with
             * enabledFallback false gives MUTED.
             */
            fun fromWire(value: String?, enabledFallback: Boolean = true): NotificationMode {
                return when (value?.trim()?.lowercase(Locale.US)) {
                    null -> if (enabledFallback) ALL else MUTED

                    "all" -> ALL

                    "mentions", "mentions_only", "mention" -> MENTIONS_ONLY

                    "muted", "none", "off" -> MUTED
                    else -> if (enabledFallback) ALL else MUTED
                }
            }
        }
    }

    /**
     * A snapshot of the owner id and app token taken when a request starts. Equal snapshots
     * compare equal because this is a data class.
     */
    internal data class OwnerGuard(
        val ownerAppUserId: Long,
        val appToken: String
    ) {
        // True while the signed-in user and auth token still match the ones this guard was made for.
        fun isCurrent(): Boolean {
            // A nonpositive owner is never current, so a guard made from an empty ChatTokenResult
            // always fails.
            if (ownerAppUserId <= 0L) return false
            val signedIn = ApiClient.cachedUser()
            return signedIn != null &&
                signedIn.id == ownerAppUserId &&
                ApiClient.currentAuthToken().trim() == appToken
        }
    }

    data class Reaction(
        val key: String,
        val emoji: String,
        val count: Int,
        val mine: Boolean,
        val authors: List<ReactionAuthor> = emptyList()
    )

    data class Poll(
        val id: Long,
        val messageId: Long = 0L,
        val creatorUserId: Long = 0L,
        val question: String,
        val isAnonymous: Boolean = true,
        val allowsMultipleAnswers: Boolean = false,
        val isQuiz: Boolean = false,
        val correctOptionId: Int? = null,
        val isClosed: Boolean = false,
        val closedAt: String? = null,
        val totalVotes: Int = 0,
        val totalVoters: Int = 0,
        val myVotes: List<Int> = emptyList(),
        val hasVoted: Boolean = false,
        val options: List<PollOption> = emptyList()
    )

    data class PollOption(
        val id: Int,
        val text: String,
        val votesCount: Int = 0,
        val percent: Int = 0,
        val isVoted: Boolean = false
    )

    data class PollResult(
        val ok: Boolean,
        val poll: Poll? = null,
        val messageId: Long = 0L,
        val pollId: Long = 0L,
        val error: String = ""
    )

    data class ReactionAuthor(
        val userId: Long,
        val name: String,
        val avatarUrl: String,
        val initial: String,
        val isMe: Boolean
    )

    data class Room(
        val id: Long,
        val title: String,
        val meta: String,
        val roomType: String,
        val unreadCount: Int,
        val avatarUrl: String = "",
        val lastMessageId: Long = 0L,
        val lastReadMessageId: Long = 0L,
        val firstUnreadMessageId: Long = 0L,
        val isSecret: Boolean = false,
        val isTemporary: Boolean = false
    )

    data class RoomChat(
        val id: Long,
        val roomId: Long,
        val title: String,
        val description: String,
        val slug: String,
        val isDefault: Boolean,
        val unreadCount: Int,
        val lastReadMessageId: Long = 0L,
        val firstUnreadMessageId: Long = 0L
    )

    data class RealtimeTokenResult(
        val ok: Boolean,
        val ownerAppUserId: Long = 0L,
        val userId: Long = 0L,
        val token: String = "",
        val issuedAtEpoch: Long = 0L,
        val expiresAtEpoch: Long = 0L,
        val ttlSeconds: Long = 0L,
        val roomAuthVersion: Int = 0,
        val authorizedRoomIds: List<Long> = emptyList(),
        val roomAuthToken: String = "",
        val roomAuthExpiresAtEpoch: Long = 0L,
        val error: String = ""
    )

    /**
     * Thrown only by readResponseBodyLimited. Each request method catches it and turns it into a
     * response_too_large result.
     */
    private class ResponseTooLargeException : Exception()

    data class RoomsResult(
        val ok: Boolean,
        val rooms: List<Room> = emptyList(),
        val error: String = ""
    )

    data class RoomChatsResult(
        val ok: Boolean,
        val roomId: Long = 0,
        val chats: List<RoomChat> = emptyList(),
        val error: String = ""
    )

    data class SearchMessagesResult(
        val ok: Boolean,
        val roomId: Long = 0,
        val roomChatId: Long = 0,
        val query: String = "",
        val messages: List<Message> = emptyList(),
        val hasMore: Boolean = false,
        val error: String = ""
    )

    data class SendMessageResult(
        val ok: Boolean,
        val messageId: Long = 0,
        val message: Message? = null,
        val deduplicated: Boolean = false,
        val error: String = ""
    )

    data class ToggleReactionResult(
        val ok: Boolean,
        val messageId: Long = 0,
        val error: String = ""
    )

    /**
     * Notification settings for one room chat. notificationsEnabled defaults to true, and mode is
     * ALL unless stated otherwise.
     */
    data class RoomChatNotificationSettingsResult(
        val ok: Boolean,
        val roomId: Long = 0,
        val roomChatId: Long = 0,
        val notificationsEnabled: Boolean = true,
        // Without an explicit mode, it follows the enabled flag.
        val mode: NotificationMode = if (notificationsEnabled) NotificationMode.ALL else NotificationMode.MUTED,
        val error: String = ""
    )

    data class StartDirectResult(
        val ok: Boolean,
        val roomId: Long = 0L,
        val title: String = "",
        val error: String = ""
    )
}
