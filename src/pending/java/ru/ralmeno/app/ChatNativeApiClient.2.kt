package ru.ralmeno.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ChatNativeApiClient {
    /**
     * getJson uses this when the caller gives no timeout profile.
     */
    private val DEFAULT_HTTP_TIMEOUT_PROFILE = HttpTimeoutProfile(12000, 12000)

    /**
     * Entries that are not objects are skipped. Blank author, category and title fall back to
     * their defaults after trimming.
     */
    internal fun parseMediaGalleryItems(array: JSONArray, defaultCategory: String): List<ChatMediaGalleryItem> {
        val out = ArrayList<ChatMediaGalleryItem>(array.length())
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            val id = item.optLong("id", 0L)
            // Entries without a positive id are dropped, so the result can be shorter than the
            // input array.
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
        // Any other payload, including null or a string, yields an empty list.
        when (daysPayload) {
            is JSONArray -> {
                for (i in 0 until daysPayload.length()) {
                    val item = daysPayload.optJSONObject(i) ?: continue
                    val day = item.optInt("day", 0)
                    // A missing count defaults to 1.
                    val count = item.optInt("count", 1)
                    // The keys are tried in the order first_message_id, firstMessageId,
                    // message_id, and the result is 0 if none is present. Every fallback is
                    // evaluated even when an earlier key exists.
                    val messageId = item.optLong(
                        "first_message_id",
                        item.optLong("firstMessageId", item.optLong("message_id", 0L))
                    )
                    // An entry is kept only if its day is in 1..31 and its message id is positive.
                    // Otherwise it is dropped.
                    if (day in 1..31 && messageId > 0L) out.add(CalendarDay(day, count, messageId))
                }
            }
            is JSONObject -> {
                val keys = daysPayload.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Keys that are not integers are skipped. This branch does not check the 1..31
                    // range.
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
                        // A bare number is taken as the message id with count 1, so {"5": 123}
                        // becomes day 5, count 1, message 123.
                        val messageId = (raw as? Number)?.toLong() ?: 0L
                        if (messageId > 0L) out.add(CalendarDay(day, 1, messageId))
                    }
                }
            }
        }
        // Entries are ordered by day. Duplicate days are kept as separate entries, and the stable
        // sort keeps their input order.
        return out.sortedBy { it.day }
    }

    /**
     * These wrappers only move the blocking work onto the IO dispatcher. The Block helpers take
     * their arguments in a different order, so keep each call aligned with its helper.
     */
    suspend fun mentionParticipants(roomId: Long, roomChatId: Long, query: String = ""): MentionParticipantsResult = withContext(Dispatchers.IO) {
        mentionParticipantsBlock(roomId, roomChatId, query)
    }

    suspend fun linkPreview(url: String): LinkPreview = withContext(Dispatchers.IO) {
        linkPreviewBlock(url)
    }

    /**
     * The owner id defaults to the cached user's id at call time, or 0 when no user is cached.
     */
    suspend fun sendMessage(roomId: Long, roomChatId: Long, text: String, replyToMessageId: Long? = null, mentionUserIds: List<Long> = emptyList(), clientMessageId: String = "", expectedOwnerAppUserId: Long = ApiClient.cachedUser()?.id ?: 0L): SendMessageResult = withContext(Dispatchers.IO) {
        sendMessageBlock(text, roomId, roomChatId, clientMessageId, expectedOwnerAppUserId, replyToMessageId, mentionUserIds)
    }

    suspend fun startDirect(userId: Long, expectedOwnerAppUserId: Long = ApiClient.cachedUser()?.id ?: 0L): StartDirectResult = withContext(Dispatchers.IO) {
        startDirectBlock(userId, expectedOwnerAppUserId)
    }

    suspend fun editMessage(messageId: Long, text: String, expectedOwnerAppUserId: Long = ApiClient.cachedUser()?.id ?: 0L): EditMessageResult = withContext(Dispatchers.IO) {
        editMessageBlock(text, messageId, expectedOwnerAppUserId)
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

    private fun observeChatAuthorizationContract(
        ownerAppUserId: Long,
        probe: ChatAccessRevocationProbe?,
        json: JSONObject
    ) {
        // A missing "ok" counts as a failure, and the report then carries the "error" string, or
        // an empty one if it is absent.
        if (json.optBoolean("ok", false)) {
            ChatAccessRevocationBoundary.markAuthorized(probe)
        } else {
            ChatAccessRevocationBoundary.report(ownerAppUserId, json.optString("error", ""))
        }
    }

    // Runs the GET under the auth session mutation gate, bound to the token's owner.
    private fun getJson(
        url: String,
        tokenResult: ChatTokenResult,
        timeoutProfile: HttpTimeoutProfile = DEFAULT_HTTP_TIMEOUT_PROFILE
    ): JsonResult {
        // This returns without any network call when the token was not obtained or is blank.
        if (!tokenResult.ok || tokenResult.token.isBlank()) return JsonResult(false, null, "chat_token_error")
        // The guard holds the owner id and app token that came with the chat token, not whatever
        // is current when the request runs.
        val guard = OwnerGuard(tokenResult.ownerAppUserId, tokenResult.ownerAppToken)
        return ChatAuthSessionMutationGate.withMutation {
            executeGetJson(url, tokenResult.token, guard, timeoutProfile)
        }
    }

}
