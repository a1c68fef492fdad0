/*
 * Fetches new chat-room messages from the messages_delta.php endpoint and checks each response
 * against a strict contract before returning a Batch or a string error code. fetch walks up to
 * three pages forward from a message-id cursor, merging messages by id and sending refresh ids
 * only on the first page, while fetchSinglePage makes one request. Both capture the cached user id
 * and auth token before the request and check them again around each network call, so a response
 * that arrives after the session changed is discarded as owner_changed. parsePage and its strict*
 * helpers turn any missing, mistyped or inconsistent field into invalid_delta_contract.
 */
package ru.ralmeno.app

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

object ChatMessagesDeltaApiClient {
    /**
     * Must equal delta_contract_version in every response, otherwise parsePage rejects the page.
     */
    const val CONTRACT_VERSION = 1
    /**
     * Sent as the limit query parameter on every request, and parsePage also requires the response
     * page_size to equal it, so changing it affects both the request and the check.
     */
    const val DEFAULT_PAGE_SIZE = 50

    /**
     * Caps the refresh ids sent with the first request and the length of the requested_message_ids
     * and missing_message_ids arrays accepted back.
     */
    private const val MAX_REFRESH_MESSAGE_IDS = 20
    /**
     * Bounds fetch to three requests per call; if the server still reports newer messages after
     * the third, fetch returns hasMoreNew = true and the caller resumes from nextMessageId.
     */
    private const val MAX_PAGES_PER_SYNC = 3

    /**
     * Merged result of a sync. afterMessageId is the cursor the caller passed in, not the last
     * page's cursor, nextMessageId is where to resume, and messages are in ascending id order.
     */
    data class Batch(
        val ownerAppUserId: Long,
        val chatUserId: Long,
        val roomId: Long,
        val roomChatId: Long,
        val afterMessageId: Long,
        val nextMessageId: Long,
        val hasMoreNew: Boolean,
        val messages: List<ChatNativeApiClient.Message>,
        val requestedMessageIds: List<Long>,
        val missingMessageIds: List<Long>,
        val pinnedMessage: ChatNativeApiClient.PinnedMessage?,
    )

    /**
     * Failure carries a short code such as bad_room_id, owner_changed, invalid_delta_progress or
     * invalid_delta_contract, or an error string supplied by the server.
     */
    sealed class Result {
        data class Success(val batch: Batch) : Result()
        data class Failure(val error: String) : Result()
    }

    /**
     * Outcome of parsing one response, kept apart from Result because a page has no owner id yet.
     */
    private sealed class PageParse {
        data class Success(val page: Page) : PageParse()
        data class Failure(val error: String) : PageParse()
    }

    private data class Page(
        val chatUserId: Long,
        val roomId: Long,
        val roomChatId: Long,
        val afterMessageId: Long,
        val nextMessageId: Long,
        val hasMoreNew: Boolean,
        val messages: List<ChatNativeApiClient.Message>,
        val requestedMessageIds: List<Long>,
        val missingMessageIds: List<Long>,
        val pinnedMessage: ChatNativeApiClient.PinnedMessage?,
    )

    /**
     * Lets parsePinnedMessage return null for a malformed pin, while ParsedPinned(null) means the
     * response simply has no pin.
     */
    private data class ParsedPinned(val value: ChatNativeApiClient.PinnedMessage?)

    /**
     * Follows nextMessageId across pages until one reports hasMoreNew = false. Example: after =
     * 100, page 1 answers next = 150 with more, page 2 is requested with after = 150 and answers
     * next = 200 without more; the Batch then has afterMessageId 100, nextMessageId 200 and the
     * messages of both pages. roomChatId may be 0, but roomId and the owner must be positive.
     */
    internal suspend fun fetch(
        expectedOwnerAppUserId: Long,
        roomId: Long,
        roomChatId: Long,
        afterMessageId: Long,
        refreshMessageIds: List<Long>,
    ): Result {
        if (expectedOwnerAppUserId <= 0L) return Result.Failure("bad_owner")
        if (roomId <= 0L) return Result.Failure("bad_room_id")
        if (roomChatId < 0L) return Result.Failure("bad_room_chat_id")
        if (afterMessageId < 0L) return Result.Failure("bad_after_message_id")

        /**
         * Keeps only positive ids, drops repeats and caps the list at 20 while keeping order; for
         * example [0, 5, 5, -3, 7] becomes [5, 7]. parsePage applies the same steps to build the
         * list it expects the server to echo.
         */
        val cleanRefreshMessageIds = refreshMessageIds
            .asSequence()
            .filter { it > 0L }
            .distinct()
            .take(MAX_REFRESH_MESSAGE_IDS)
            .toList()

        /**
         * Captures the session before any request. A blank token or a cached user other than the
         * expected owner fails at once, and later checks compare against this captured token.
         */
        val ownerAtStart = ApiClient.cachedUser()?.id ?: 0L
        val tokenAtStart = ApiClient.currentAuthToken()
        if (ownerAtStart != expectedOwnerAppUserId || tokenAtStart.isBlank()) {
            return Result.Failure("owner_changed")
        }

        /**
         * Keyed by message id so a message returned by more than one page is kept once, with the
         * later page's copy winning; insertion order does not matter because the result is sorted
         * by id.
         */
        val messagesById = linkedMapOf<Long, ChatNativeApiClient.Message>()
        val missingIds = linkedSetOf<Long>()
        var currentAfterMessageId = afterMessageId
        /**
         * 0 means not yet known; parsePage rejects current_user_id <= 0, so the first page always
         * replaces it.
         */
        var resolvedChatUserId = 0L
        var pinnedMessage: ChatNativeApiClient.PinnedMessage? = null

        repeat(MAX_PAGES_PER_SYNC) { pageIndex ->
            if (!sameOwnerAndToken(expectedOwnerAppUserId, tokenAtStart)) {
                return Result.Failure("owner_changed")
            }

            // Refresh ids are only sent with the first page.
            val pageRefreshIds = if (pageIndex == 0) cleanRefreshMessageIds else emptyList()
            val path = buildPath(
                roomId = roomId,
                roomChatId = roomChatId,
                afterMessageId = currentAfterMessageId,
                refreshMessageIds = pageRefreshIds,
                limit = DEFAULT_PAGE_SIZE,
            )
            val json = ChatNativeApiClient.mobileChatJson(path)

            if (!sameOwnerAndToken(expectedOwnerAppUserId, tokenAtStart)) {
                return Result.Failure("owner_changed")
            }

            // parsePage is given this page's cursor, so a server that echoes a different
            // after_message_id or room fails the whole sync.
            val page = when (val parsed = parsePage(
                expectedRoomId = roomId,
                expectedRoomChatId = roomChatId,
                expectedAfterMessageId = currentAfterMessageId,
                expectedRefreshMessageIds = pageRefreshIds,
                json = json,
            )) {
                is PageParse.Success -> parsed.page
                is PageParse.Failure -> return Result.Failure(parsed.error)
            }

            if (resolvedChatUserId == 0L) {
                resolvedChatUserId = page.chatUserId
            }
            // Every page must report the same current_user_id; a change partway through fails
            // instead of mixing users.
            if (resolvedChatUserId != page.chatUserId) {
                return Result.Failure("invalid_delta_contract")
            }

            page.messages.forEach { message -> messagesById[message.id] = message }
            // Missing ids come only from the first page: later pages send no refresh ids, and
            // parsePage requires missing ids to be a subset of the requested ones.
            if (pageIndex == 0) {
                missingIds.addAll(page.missingMessageIds)
            }
            // The pinned message of the last page read wins, including null when that page has
            // none.
            pinnedMessage = page.pinnedMessage

            if (!page.hasMoreNew) {
                return Result.Success(
                    Batch(
                        ownerAppUserId = expectedOwnerAppUserId,
                        chatUserId = resolvedChatUserId,
                        roomId = roomId,
                        roomChatId = roomChatId,
                        afterMessageId = afterMessageId,
                        nextMessageId = page.nextMessageId,
                        hasMoreNew = false,
                        messages = messagesById.values.sortedBy { it.id },
                        requestedMessageIds = cleanRefreshMessageIds,
                        missingMessageIds = missingIds.toList(),
                        pinnedMessage = pinnedMessage,
                    )
                )
            }
            // A page that claims more messages must move the cursor forward, or the next request
            // would repeat the same cursor.
            if (page.nextMessageId <= currentAfterMessageId) {
                return Result.Failure("invalid_delta_progress")
            }
            currentAfterMessageId = page.nextMessageId
        }

        // Page limit reached while the server still reports newer messages.
        if (resolvedChatUserId <= 0L || currentAfterMessageId <= afterMessageId) {
            return Result.Failure("invalid_delta_progress")
        }

        return Result.Success(
            Batch(
                ownerAppUserId = expectedOwnerAppUserId,
                chatUserId = resolvedChatUserId,
                roomId = roomId,
                roomChatId = roomChatId,
                afterMessageId = afterMessageId,
                nextMessageId = currentAfterMessageId,
                hasMoreNew = true,
                messages = messagesById.values.sortedBy { it.id },
                requestedMessageIds = cleanRefreshMessageIds,
                missingMessageIds = missingIds.toList(),
                pinnedMessage = pinnedMessage,
            )
        )
    }

    /**
     * Requests exactly one page without refresh ids and returns it nearly as parsed, including
     * that page's own hasMoreNew, so the caller decides whether to continue; requestedMessageIds
     * and missingMessageIds are always empty.
     */
    internal suspend fun fetchSinglePage(
        expectedOwnerAppUserId: Long,
        roomId: Long,
        roomChatId: Long,
        afterMessageId: Long,
    ): Result {
        if (expectedOwnerAppUserId <= 0L) return Result.Failure("bad_owner")
        if (roomId <= 0L) return Result.Failure("bad_room_id")
        if (roomChatId < 0L) return Result.Failure("bad_room_chat_id")
        if (afterMessageId < 0L) return Result.Failure("bad_after_message_id")

        val ownerAtStart = ApiClient.cachedUser()?.id ?: 0L
        val tokenAtStart = ApiClient.currentAuthToken()
        if (ownerAtStart != expectedOwnerAppUserId || tokenAtStart.isBlank()) {
            return Result.Failure("owner_changed")
        }
        if (!sameOwnerAndToken(expectedOwnerAppUserId, tokenAtStart)) {
            return Result.Failure("owner_changed")
        }

        val path = buildPath(
            roomId = roomId,
            roomChatId = roomChatId,
            afterMessageId = afterMessageId,
            refreshMessageIds = emptyList(),
            limit = DEFAULT_PAGE_SIZE,
        )
        val json = ChatNativeApiClient.mobileChatJson(path)

        if (!sameOwnerAndToken(expectedOwnerAppUserId, tokenAtStart)) {
            return Result.Failure("owner_changed")
        }

        val page = when (val parsed = parsePage(
            expectedRoomId = roomId,
            expectedRoomChatId = roomChatId,
            expectedAfterMessageId = afterMessageId,
            expectedRefreshMessageIds = emptyList(),
            json = json,
        )) {
            is PageParse.Success -> parsed.page
            is PageParse.Failure -> return Result.Failure(parsed.error)
        }

        return Result.Success(
            Batch(
                ownerAppUserId = expectedOwnerAppUserId,
                chatUserId = page.chatUserId,
                roomId = page.roomId,
                roomChatId = page.roomChatId,
                afterMessageId = page.afterMessageId,
                nextMessageId = page.nextMessageId,
                hasMoreNew = page.hasMoreNew,
                messages = page.messages,
                requestedMessageIds = emptyList(),
                missingMessageIds = emptyList(),
                pinnedMessage = page.pinnedMessage,
            )
        )
    }

    /**
     * Builds the relative endpoint path with each value URL-encoded. Example: roomId 12,
     * roomChatId 0, after 100 and refresh [5, 7] give
     * messages_delta.php?room_id=12&room_chat_id=0&after_message_id=100&limit=50&message_ids=5%2C7,
     * since URLEncoder encodes the comma.
     */
    private fun buildPath(
        roomId: Long,
        roomChatId: Long,
        afterMessageId: Long,
        refreshMessageIds: List<Long>,
        limit: Int,
    ): String {
        val refreshParam = refreshMessageIds.joinToString(",")
        return buildString {
            append("messages_delta.php")
            append("?room_id=").append(encoded(roomId))
            append("&room_chat_id=").append(encoded(roomChatId))
            append("&after_message_id=").append(encoded(afterMessageId))
            append("&limit=").append(encoded(limit))
            // An empty list joins to an empty string, so message_ids is left out instead of being
            // sent blank.
            if (refreshParam.isNotBlank()) {
                append("&message_ids=").append(encoded(refreshParam))
            }
        }
    }

    /**
     * Runs parsePage directly on a JSON object, with no session checks or network call; the Batch
     * owner is filled with the fixed value 1.
     */
    internal fun parsePageForTest(
        expectedRoomId: Long,
        expectedRoomChatId: Long,
        expectedAfterMessageId: Long,
        expectedRefreshMessageIds: List<Long>,
        json: JSONObject,
    ): Result {
        return when (
            val parsed = parsePage(
                expectedRoomId,
                expectedRoomChatId,
                expectedAfterMessageId,
                expectedRefreshMessageIds,
                json,
            )
        ) {
            is PageParse.Success -> {
                val page = parsed.page
                Result.Success(
                    Batch(
                        1L,
                        page.chatUserId,
                        page.roomId,
                        page.roomChatId,
                        page.afterMessageId,
                        page.nextMessageId,
                        page.hasMoreNew,
                        page.messages,
                        page.requestedMessageIds,
                        page.missingMessageIds,
                        page.pinnedMessage,
                    )
                )
            }
            is PageParse.Failure -> Result.Failure(parsed.error)
        }
    }

    /**
     * Validates one response in a fixed order: the ok flag, then the presence and exact type of
     * each field, then the rules between fields, then each message. Every failure, and any
     * exception thrown while reading, yields invalid_delta_contract, except ok = false, which
     * passes on the server's error string when it is not blank.
     */
    private fun parsePage(
        expectedRoomId: Long,
        expectedRoomChatId: Long,
        expectedAfterMessageId: Long,
        expectedRefreshMessageIds: List<Long>,
        json: JSONObject,
    ): PageParse {
        return try {
            val ok = strictBoolean(json, "ok") ?: return invalid()
            if (!ok) {
                return PageParse.Failure(strictString(json, "error")?.ifBlank { null } ?: "invalid_delta_contract")
            }
            val contractVersion = strictInt(json, "delta_contract_version") ?: return invalid()
            val readMode = strictString(json, "read_mode") ?: return invalid()
            val currentUserId = strictLong(json, "current_user_id") ?: return invalid()
            val roomId = strictLong(json, "room_id") ?: return invalid()
            val roomChatId = strictLong(json, "room_chat_id") ?: return invalid()
            val afterMessageId = strictLong(json, "after_message_id") ?: return invalid()
            val nextMessageId = strictLong(json, "next_message_id") ?: return invalid()
            val pageSize = strictInt(json, "page_size") ?: return invalid()
            val hasMoreNew = strictBoolean(json, "has_more_new") ?: return invalid()
            val requestedArray = strictArray(json, "requested_message_ids") ?: return invalid()
            val missingArray = strictArray(json, "missing_message_ids") ?: return invalid()
            val messagesArray = strictArray(json, "messages") ?: return invalid()
            val pinnedParsed = parsePinnedMessage(json) ?: return invalid()

            // Only passive read mode and this contract version are accepted, and the response must
            // echo the requested room, room chat and cursor.
            if (contractVersion != CONTRACT_VERSION || readMode != "passive") return invalid()
            if (currentUserId <= 0L || roomId != expectedRoomId || roomChatId != expectedRoomChatId) return invalid()
            if (afterMessageId != expectedAfterMessageId || nextMessageId < afterMessageId) return invalid()
            if (pageSize != DEFAULT_PAGE_SIZE) return invalid()

            // The echoed requested ids must equal, in the same order, the cleaned list this page
            // sent; parseLongArray already rejects duplicates and non-positive values.
            val requestedIds = parseLongArray(requestedArray, MAX_REFRESH_MESSAGE_IDS) ?: return invalid()
            val expectedRequestedIds = expectedRefreshMessageIds.asSequence()
                .filter { it > 0L }
                .distinct()
                .take(MAX_REFRESH_MESSAGE_IDS)
                .toList()
            if (requestedIds != expectedRequestedIds) return invalid()

            val missingIds = parseLongArray(missingArray, MAX_REFRESH_MESSAGE_IDS) ?: return invalid()
            // Every missing id must have been requested, so with no refresh ids the missing list
            // must be empty.
            if (!requestedIds.containsAll(missingIds)) return invalid()
            val requestedIdSet = requestedIds.toHashSet()

            val messages = ArrayList<ChatNativeApiClient.Message>(messagesArray.length())
            val seenMessageIds = HashSet<Long>()
            var previousMessageId = 0L
            var maxParsedNewMessageId = afterMessageId
            // Messages must be strictly ascending by id, and an id at or below the cursor is
            // allowed only if it was requested for refresh. Example: after = 100 and requested
            // [40]: [40, 101, 105] passes and needs next_message_id >= 105, while [40, 90] fails
            // because 90 was not requested.
            for (index in 0 until messagesArray.length()) {
                val messageObject = messagesArray.optJSONObject(index) ?: return invalid()
                val message = ChatAuthoritativeMessageSnapshotApiClient.parseMessageForContract(
                    messageObject,
                    expectedRoomChatId,
                ) ?: return invalid()
                if (!seenMessageIds.add(message.id) || message.id <= previousMessageId) return invalid()
                if (message.id <= afterMessageId && message.id !in requestedIdSet) return invalid()
                if (message.id > afterMessageId) {
                    maxParsedNewMessageId = maxOf(maxParsedNewMessageId, message.id)
                }
                previousMessageId = message.id
                messages.add(message)
            }

            if (nextMessageId < afterMessageId) return invalid()
            if (nextMessageId < maxParsedNewMessageId) return invalid()
            // A page that reports more messages must advance the cursor, so next_message_id equal
            // to after_message_id is valid only on a final page.
            if (hasMoreNew && nextMessageId <= afterMessageId) return invalid()

            PageParse.Success(
                Page(
                    chatUserId = currentUserId,
                    roomId = roomId,
                    roomChatId = roomChatId,
                    afterMessageId = afterMessageId,
                    nextMessageId = nextMessageId,
                    hasMoreNew = hasMoreNew,
                    messages = messages,
                    requestedMessageIds = requestedIds,
                    missingMessageIds = missingIds,
                    pinnedMessage = pinnedParsed.value,
                )
            )
        } catch (_: Throwable) {
            // Turns any throw from the JSON reads or from message parsing into the same contract
            // failure, so it is not propagated.
            invalid()
        }
    }

    /**
     * An absent or JSON-null pinned_message means no pin. A value that is not an object, or lacks
     * a positive integer id and a string author and text, returns null, which parsePage treats as
     * invalid.
     */
    private fun parsePinnedMessage(json: JSONObject): ParsedPinned? {
        if (!json.has("pinned_message") || json.isNull("pinned_message")) return ParsedPinned(null)
        val pinned = json.optJSONObject("pinned_message") ?: return null
        val id = strictLong(pinned, "id") ?: return null
        val author = strictString(pinned, "author") ?: return null
        val text = strictString(pinned, "text") ?: return null
        if (id <= 0L) return null
        return ParsedPinned(ChatNativeApiClient.PinnedMessage(id, author, text))
    }

    /**
     * Accepts numbers and numeric strings, with surrounding whitespace trimmed. Returns null if
     * the array is longer than max or if any element is non-numeric, non-positive or repeated.
     * Example: [3, " 8 "] gives [3, 8], and [3, 3] gives null.
     */
    private fun parseLongArray(array: JSONArray, max: Int): List<Long>? {
        if (array.length() > max) return null
        val out = ArrayList<Long>(array.length())
        val seen = HashSet<Long>()
        for (index in 0 until array.length()) {
            val value = when (val raw = array.opt(index)) {
                is Number -> raw.toLong()
                is String -> raw.trim().toLongOrNull()
                else -> null
            } ?: return null
            if (value <= 0L || !seen.add(value)) return null
            out.add(value)
        }
        return out
    }

    /**
     * Accepts only a real JSON boolean; the string "true" or the number 1 yields null.
     */
    private fun strictBoolean(json: JSONObject, name: String): Boolean? = when {
        !json.has(name) || json.isNull(name) -> null
        json.opt(name) is Boolean -> json.getBoolean(name)
        else -> null
    }

    /**
     * Accepts only a JSON string; numbers are not converted to text.
     */
    private fun strictString(json: JSONObject, name: String): String? = when {
        !json.has(name) || json.isNull(name) -> null
        json.opt(name) is String -> json.getString(name)
        else -> null
    }

    /**
     * Accepts only integral boxed types; a fractional number or a numeric string yields null.
     */
    private fun strictLong(json: JSONObject, name: String): Long? {
        if (!json.has(name) || json.isNull(name)) return null
        return when (val value = json.opt(name)) {
            is Int -> value.toLong()
            is Long -> value
            is Short -> value.toLong()
            is Byte -> value.toLong()
            else -> null
        }
    }

    /**
     * Returns null instead of wrapping when the value is outside the Int range.
     */
    private fun strictInt(json: JSONObject, name: String): Int? {
        val value = strictLong(json, name) ?: return null
        if (value < Int.MIN_VALUE || value > Int.MAX_VALUE) return null
        return value.toInt()
    }

    /**
     * Returns the array only when the field holds a JSON array; any other type yields null.
     */
    private fun strictArray(json: JSONObject, name: String): JSONArray? {
        if (!json.has(name) || json.isNull(name)) return null
        return json.opt(name) as? JSONArray
    }

    private fun invalid(): PageParse.Failure = PageParse.Failure("invalid_delta_contract")

    private fun encoded(value: Any): String = URLEncoder.encode(value.toString(), "UTF-8")

    /**
     * Reads the cached user and current token again on each call and compares them with the
     * expected owner and the token captured at the start of the fetch.
     */
    private fun sameOwnerAndToken(expectedOwnerAppUserId: Long, tokenAtStart: String): Boolean =
        ApiClient.cachedUser()?.id == expectedOwnerAppUserId &&
            tokenAtStart.isNotBlank() &&
            ApiClient.currentAuthToken() == tokenAtStart
}
