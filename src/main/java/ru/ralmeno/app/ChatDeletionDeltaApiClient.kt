/*
 * Fetches one page of chat-room deletions after a cursor and accepts the server's JSON only if it
 * is consistent with every request parameter. fetch checks the arguments and records the cached
 * user id and auth token. It calls the native chat endpoint, then checks owner and token again
 * after the call and after parsing, so a result is dropped if the account or token changed in
 * between. parseResponse routes on the "ok" flag to parseSuccess or parseFailureOrReset. Any
 * missing, mistyped or inconsistent field becomes the single contract error, and the strict
 * helpers treat a number sent as a string or a fraction as absent.
 */
package ru.ralmeno.app

import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

/**
 * Read-only native client for delete journal catch-up.
 *
 * The client has no writable DAO dependency and performs no database
 * mutation, cursor persistence, UI presentation, or navigation.
 */
object ChatDeletionDeltaApiClient {
    /**
     * Every contract violation maps to this one code, so callers cannot tell which check failed.
     */
    private const val ERROR_INVALID_CONTRACT = "invalid_delete_delta_contract"
    /**
     * parseSuccess rejects any other journal version as a contract error.
     */
    private const val DELETE_JOURNAL_VERSION = 1

    /**
     * Within a page, deletionSeq strictly increases and is always above the requested cursor.
     */
    data class Deletion(
        val deletionSeq: Long,
        val messageId: Long,
        val deletedAt: String,
        val deletedAtEpochMs: Long
    )

    /**
     * ownerAppUserId is the caller's expected owner, while chatUserId is the server's
     * current_user_id; this code only requires the latter to be positive and never compares the
     * two.
     */
    data class DeltaPage(
        val ownerAppUserId: Long,
        val chatUserId: Long,
        val deleteJournalVersion: Int,
        val roomId: Long,
        val roomChatId: Long,
        val afterDeleteCursor: Long,
        val nextDeleteCursor: Long,
        val deleteHeadCursor: Long,
        val hasMoreDeletions: Boolean,
        val pageSize: Int,
        val deletions: List<Deletion>
    )

    sealed class Result {
        data class Success(val page: DeltaPage) : Result()
        /**
         * Returned only for the server error "delete_cursor_ahead"; deleteHeadCursor is the
         * position the journal currently ends at.
         */
        data class ResetRequired(
            val ownerAppUserId: Long,
            val roomId: Long,
            val roomChatId: Long,
            val deleteHeadCursor: Long,
            val deleteCursorExpired: Boolean
        ) : Result()
        data class Failure(val error: String) : Result()
    }

    /**
     * Arguments must satisfy validateInputs: owner and room positive, chat id and cursor
     * non-negative, limit in 1..200.
     */
    suspend fun fetch(
        expectedOwnerAppUserId: Long,
        roomId: Long,
        roomChatId: Long,
        afterDeleteCursor: Long,
        limit: Int = 100
    ): Result {
        validateInputs(expectedOwnerAppUserId, roomId, roomChatId, afterDeleteCursor, limit)?.let {
            return Result.Failure(it)
        }

        // A missing cached user becomes 0, which can never match because validateInputs already
        // rejected owners of 0 or below.
        val ownerAtStart = ApiClient.cachedUser()?.id ?: 0L
        val tokenAtStart = ApiClient.currentAuthToken()
        if (ownerAtStart != expectedOwnerAppUserId || tokenAtStart.isBlank()) {
            return Result.Failure("owner_changed")
        }
        if (!isSameOwnerAndToken(expectedOwnerAppUserId, tokenAtStart)) {
            return Result.Failure("owner_changed")
        }

        // Example: room 5, chat 0, cursor 10, limit 100 gives
        // deletions.php?room_id=5&room_chat_id=0&after_delete_cursor=10&limit=100; non-negative
        // digits pass through the encoder unchanged.
        val path = "deletions.php" +
            "?room_id=${encoded(roomId)}" +
            "&room_chat_id=${encoded(roomChatId)}" +
            "&after_delete_cursor=${encoded(afterDeleteCursor)}" +
            "&limit=${encoded(limit)}"
        val json = ChatNativeApiClient.mobileChatJson(path)
        // The request may suspend, so the user or token is checked again before the response is
        // trusted.
        if (!isSameOwnerAndToken(expectedOwnerAppUserId, tokenAtStart)) {
            return Result.Failure("owner_changed")
        }

        // Only Success and ResetRequired are checked a third time; a Failure is returned unchanged
        // even if the owner changed.
        return parseResponse(
            expectedOwnerAppUserId = expectedOwnerAppUserId,
            expectedRoomId = roomId,
            expectedRoomChatId = roomChatId,
            expectedAfterDeleteCursor = afterDeleteCursor,
            expectedLimit = limit,
            json = json
        ).let { result ->
            if ((result is Result.Success || result is Result.ResetRequired) &&
                !isSameOwnerAndToken(expectedOwnerAppUserId, tokenAtStart)) {
                Result.Failure("owner_changed")
            } else {
                result
            }
        }
    }

    /**
     * Any exception thrown while reading the JSON is caught and turned into the contract error
     * instead of escaping.
     */
    internal fun parseResponse(
        expectedOwnerAppUserId: Long,
        expectedRoomId: Long,
        expectedRoomChatId: Long,
        expectedAfterDeleteCursor: Long,
        expectedLimit: Int,
        json: JSONObject
    ): Result {
        return try {
            // A missing or non-boolean "ok" is invalid rather than treated as false.
            val responseOk = json.strictBoolean("ok") ?: return invalid()
            if (!responseOk) {
                parseFailureOrReset(
                    expectedOwnerAppUserId = expectedOwnerAppUserId,
                    expectedRoomId = expectedRoomId,
                    expectedRoomChatId = expectedRoomChatId,
                    json = json
                )
            } else {
                parseSuccess(
                    expectedOwnerAppUserId = expectedOwnerAppUserId,
                    expectedRoomId = expectedRoomId,
                    expectedRoomChatId = expectedRoomChatId,
                    expectedAfterDeleteCursor = expectedAfterDeleteCursor,
                    expectedLimit = expectedLimit,
                    json = json
                )
            }
        } catch (_: Throwable) {
            invalid()
        }
    }

    private fun parseSuccess(
        expectedOwnerAppUserId: Long,
        expectedRoomId: Long,
        expectedRoomChatId: Long,
        expectedAfterDeleteCursor: Long,
        expectedLimit: Int,
        json: JSONObject
    ): Result {
        // Every field is required even on success, including the reset flags that this path must
        // then find false.
        val currentUserId = json.strictLong("current_user_id") ?: return invalid()
        val deleteJournalVersion = json.strictInt("delete_journal_version") ?: return invalid()
        val roomId = json.strictLong("room_id") ?: return invalid()
        val roomChatId = json.strictLong("room_chat_id") ?: return invalid()
        val afterDeleteCursor = json.strictLong("after_delete_cursor") ?: return invalid()
        val pageSize = json.strictInt("page_size") ?: return invalid()
        val nextDeleteCursor = json.strictLong("next_delete_cursor") ?: return invalid()
        val deleteHeadCursor = json.strictLong("delete_head_cursor") ?: return invalid()
        val deleteCursorExpired = json.strictBoolean("delete_cursor_expired") ?: return invalid()
        val resetRequired = json.strictBoolean("reset_required") ?: return invalid()
        val hasMoreDeletions = json.strictBoolean("has_more_deletions") ?: return invalid()
        val deletionsJson = json.strictArray("deletions") ?: return invalid()

        if (currentUserId <= 0L) return invalid()
        if (deleteJournalVersion != DELETE_JOURNAL_VERSION) return invalid()
        if (roomId != expectedRoomId || roomChatId != expectedRoomChatId) return invalid()
        if (afterDeleteCursor != expectedAfterDeleteCursor) return invalid()
        if (pageSize != expectedLimit) return invalid()
        // Cursors must satisfy after <= next <= head, e.g. after 10, next 15, head 20.
        if (nextDeleteCursor < afterDeleteCursor) return invalid()
        if (deleteHeadCursor < nextDeleteCursor) return invalid()
        // A successful body that claims expiry or reset counts as malformed; only the error path
        // can yield ResetRequired.
        if (deleteCursorExpired || resetRequired) return invalid()

        val deletions = ArrayList<Deletion>(deletionsJson.length())
        // Starting previousSeq at the request cursor makes the first entry exceed it. Example:
        // after 10, seqs 11, 14, 15 pass; 11, 11 or 9 fail.
        var previousSeq = expectedAfterDeleteCursor
        for (index in 0 until deletionsJson.length()) {
            val deletion = deletionsJson.strictObject(index) ?: return invalid()
            val deletionSeq = deletion.strictLong("deletion_seq") ?: return invalid()
            val messageId = deletion.strictLong("message_id") ?: return invalid()
            val deletedAt = deletion.strictString("deleted_at") ?: return invalid()
            val deletedAtEpochMs = deletion.strictLong("deleted_at_epoch_ms") ?: return invalid()
            if (deletionSeq <= expectedAfterDeleteCursor || deletionSeq <= previousSeq) return invalid()
            if (messageId <= 0L || deletedAt.isBlank() || deletedAtEpochMs <= 0L) return invalid()
            deletions.add(
                Deletion(
                    deletionSeq = deletionSeq,
                    messageId = messageId,
                    deletedAt = deletedAt,
                    deletedAtEpochMs = deletedAtEpochMs
                )
            )
            previousSeq = deletionSeq
        }

        // The next cursor must equal the last returned seq, or stay at the request cursor when the
        // page is empty. With seqs 11, 14, 15 it must be 15.
        if (deletions.isEmpty()) {
            if (nextDeleteCursor != afterDeleteCursor) return invalid()
        } else {
            if (nextDeleteCursor != deletions.last().deletionSeq) return invalid()
        }
        // hasMoreDeletions must match exactly: head 20 and next 15 require true, head 15 and next
        // 15 require false.
        val expectedHasMore = deleteHeadCursor > nextDeleteCursor
        if (hasMoreDeletions != expectedHasMore) return invalid()

        return Result.Success(
            DeltaPage(
                ownerAppUserId = expectedOwnerAppUserId,
                chatUserId = currentUserId,
                deleteJournalVersion = deleteJournalVersion,
                roomId = roomId,
                roomChatId = roomChatId,
                afterDeleteCursor = afterDeleteCursor,
                nextDeleteCursor = nextDeleteCursor,
                deleteHeadCursor = deleteHeadCursor,
                hasMoreDeletions = hasMoreDeletions,
                pageSize = pageSize,
                deletions = deletions
            )
        )
    }

    /**
     * Handles "ok": false. Any non-blank error other than delete_cursor_ahead is passed through
     * verbatim as a Failure.
     */
    private fun parseFailureOrReset(
        expectedOwnerAppUserId: Long,
        expectedRoomId: Long,
        expectedRoomChatId: Long,
        json: JSONObject
    ): Result {
        val error = json.strictString("error") ?: return invalid()
        if (error.isBlank()) return invalid()
        if (error != "delete_cursor_ahead") return Result.Failure(error)

        // These fields are required only for delete_cursor_ahead; delete_cursor_expired must be a
        // boolean, but either value is accepted.
        val resetRequired = json.strictBoolean("reset_required") ?: return invalid()
        val roomId = json.strictLong("room_id") ?: return invalid()
        val roomChatId = json.strictLong("room_chat_id") ?: return invalid()
        val deleteHeadCursor = json.strictLong("delete_head_cursor") ?: return invalid()
        val deleteCursorExpired = json.strictBoolean("delete_cursor_expired") ?: return invalid()
        if (!resetRequired) return invalid()
        if (roomId != expectedRoomId || roomChatId != expectedRoomChatId) return invalid()
        // A head cursor of 0 is allowed, unlike the positive ids.
        if (deleteHeadCursor < 0L) return invalid()
        return Result.ResetRequired(
            ownerAppUserId = expectedOwnerAppUserId,
            roomId = roomId,
            roomChatId = roomChatId,
            deleteHeadCursor = deleteHeadCursor,
            deleteCursorExpired = deleteCursorExpired
        )
    }

    /**
     * Returns the code of the first failing check in this order, or null when all pass; room chat
     * id 0 is allowed but room id 0 is not.
     */
    private fun validateInputs(
        expectedOwnerAppUserId: Long,
        roomId: Long,
        roomChatId: Long,
        afterDeleteCursor: Long,
        limit: Int
    ): String? {
        if (expectedOwnerAppUserId <= 0L) return "bad_owner"
        if (roomId <= 0L) return "bad_room_id"
        if (roomChatId < 0L) return "bad_room_chat_id"
        if (afterDeleteCursor < 0L) return "bad_delete_cursor"
        if (limit !in 1..200) return "bad_limit"
        return null
    }

    /**
     * False when there is no cached user, the id differs, or the current token is blank or differs
     * from the one recorded at the start.
     */
    private fun isSameOwnerAndToken(expectedOwnerAppUserId: Long, expectedToken: String): Boolean {
        val current = ApiClient.cachedUser() ?: return false
        if (current.id != expectedOwnerAppUserId) return false
        val token = ApiClient.currentAuthToken()
        return token.isNotBlank() && token == expectedToken
    }

    private fun encoded(value: Long): String = URLEncoder.encode(value.toString(), "UTF-8")
    private fun encoded(value: Int): String = URLEncoder.encode(value.toString(), "UTF-8")
    private fun invalid(): Result.Failure = Result.Failure(ERROR_INVALID_CONTRACT)

    private fun JSONObject.strictLong(name: String): Long? =
        if (!has(name)) null else strictLongValue(get(name))

    /**
     * Values outside Int range are rejected rather than silently truncated by toInt.
     */
    private fun JSONObject.strictInt(name: String): Int? {
        val value = strictLong(name) ?: return null
        if (value < Int.MIN_VALUE || value > Int.MAX_VALUE) return null
        return value.toInt()
    }

    /**
     * Only integer boxed types are accepted; Double, String, JSONObject.NULL and others yield
     * null.
     */
    private fun strictLongValue(value: Any?): Long? = when (value) {
        is Int -> value.toLong()
        is Long -> value
        is Short -> value.toLong()
        is Byte -> value.toLong()
        else -> null
    }

    /**
     * Only a real boolean passes; strings such as "true" and JSONObject.NULL yield null.
     */
    private fun JSONObject.strictBoolean(name: String): Boolean? =
        if (!has(name)) null else get(name) as? Boolean

    private fun JSONObject.strictString(name: String): String? =
        if (!has(name)) null else get(name) as? String

    private fun JSONObject.strictArray(name: String): JSONArray? =
        if (!has(name)) null else get(name) as? JSONArray

    /**
     * The caller's loop keeps index in range, so get cannot go past the end; any element that is
     * not an object yields null.
     */
    private fun JSONArray.strictObject(index: Int): JSONObject? = get(index) as? JSONObject
}
