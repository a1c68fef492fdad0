/*
 * Sends a read acknowledgement for one chat room up to the last visible message and turns the JSON
 * reply into a typed Result. acknowledge runs its steps in a fixed order: it refuses while ghost
 * mode is active for the owner, validates ids through buildRequestFields and badInput, and
 * snapshots the cached user id and auth token. It then posts the fields and re-reads both values,
 * discarding the reply if either changed during the request. parseResponse accepts a reply only
 * when every field has the exact JSON type and the ids and boundaries agree with the request;
 * anything else becomes a single contract failure.
 */
package ru.ralmeno.app

import org.json.JSONObject

internal object ChatMessageReadAckApiClient {
    const val ENDPOINT = "read_ack.php"

    /**
     * Success carries the server's view of the acknowledgement. Failure carries either a local
     * error code from the constants below or the server's own error string.
     */
    sealed class Result {
        /**
         * ownerAppUserId is the expected owner passed to parseResponse, not a value read from the
         * reply; chatUserId comes from the reply's current_user_id.
         */
        data class Success(
            val ownerAppUserId: Long,
            val chatUserId: Long,
            val roomId: Long,
            val roomChatId: Long,
            val requestedLastVisibleMessageId: Long,
            val effectiveLastReadMessageId: Long,
            val markedMessageCount: Int
        ) : Result()

        data class Failure(val error: String) : Result()
    }

    suspend fun acknowledge(
        expectedOwnerAppUserId: Long,
        roomId: Long,
        roomChatId: Long,
        lastVisibleMessageId: Long
    ): Result {
        // Ghost mode is checked before any validation, so even bad ids yield ghost_mode_active
        // while it is on.
        if (ChatGhostModeStore.isGhostActiveFor(expectedOwnerAppUserId)) {
            return Result.Failure("ghost_mode_active")
        }
        // A null here means a room or message id is out of range; badInput then picks the most
        // specific error code.
        val fields = buildRequestFields(
            roomId = roomId,
            roomChatId = roomChatId,
            lastVisibleMessageId = lastVisibleMessageId
        ) ?: return badInput(
            expectedOwnerAppUserId = expectedOwnerAppUserId,
            roomId = roomId,
            roomChatId = roomChatId,
            lastVisibleMessageId = lastVisibleMessageId
        )
        // Reached only when the ids were valid, so a non-positive owner is still rejected before
        // any network work.
        if (expectedOwnerAppUserId <= 0L) {
            return Result.Failure(ERROR_BAD_OWNER)
        }
        // Both snapshots are taken before the request. A missing cached user becomes 0, which can
        // never match a positive expected owner.
        val ownerAtStart = ApiClient.cachedUser()?.id ?: 0L
        val tokenAtStart = ApiClient.currentAuthToken().trim()
        // Passing the snapshot as both captured and current state reduces this call to two checks:
        // the cached user is the expected owner, and the token is not blank.
        if (!ownerStateMatches(
                expectedOwnerAppUserId = expectedOwnerAppUserId,
                capturedOwnerAppUserId = ownerAtStart,
                capturedAppToken = tokenAtStart,
                currentOwnerAppUserId = ownerAtStart,
                currentAppToken = tokenAtStart
            )
        ) {
            return Result.Failure(ERROR_OWNER_CHANGED)
        }

        val json = ChatNativeApiClient.mobileChatPostJsonForOwner(
            expectedOwnerAppUserId,
            ENDPOINT,
            *fields.toTypedArray()
        )
        // If the account or token changed while the request was in flight, the reply belongs to
        // another session and is dropped even if it reports success.
        if (!ownerStateMatches(
                expectedOwnerAppUserId = expectedOwnerAppUserId,
                capturedOwnerAppUserId = ownerAtStart,
                capturedAppToken = tokenAtStart,
                currentOwnerAppUserId = ApiClient.cachedUser()?.id ?: 0L,
                currentAppToken = ApiClient.currentAuthToken().trim()
            )
        ) {
            return Result.Failure(ERROR_OWNER_CHANGED)
        }
        return parseResponse(
            expectedOwnerAppUserId = expectedOwnerAppUserId,
            expectedRoomId = roomId,
            expectedRoomChatId = roomChatId,
            expectedLastVisibleMessageId = lastVisibleMessageId,
            json = json
        )
    }

    /**
     * Room id must be positive, while room chat id and message id may be zero. For example, (5, 0,
     * 0) yields three string pairs and (0, 1, 1) yields null.
     */
    internal fun buildRequestFields(
        roomId: Long,
        roomChatId: Long,
        lastVisibleMessageId: Long
    ): List<Pair<String, String>>? {
        if (roomId <= 0L || roomChatId < 0L || lastVisibleMessageId < 0L) return null
        return listOf(
            "room_id" to roomId.toString(),
            "room_chat_id" to roomChatId.toString(),
            "last_visible_message_id" to lastVisibleMessageId.toString()
        )
    }

    /**
     * Requires a positive expected owner, both owner ids equal to it, a non-blank captured token
     * and an unchanged token. Tokens are compared by equality, so any token refresh between the
     * two reads counts as a change.
     */
    internal fun ownerStateMatches(
        expectedOwnerAppUserId: Long,
        capturedOwnerAppUserId: Long,
        capturedAppToken: String,
        currentOwnerAppUserId: Long,
        currentAppToken: String
    ): Boolean {
        return expectedOwnerAppUserId > 0L &&
            capturedOwnerAppUserId == expectedOwnerAppUserId &&
            currentOwnerAppUserId == expectedOwnerAppUserId &&
            capturedAppToken.isNotBlank() &&
            currentAppToken == capturedAppToken
    }

    internal fun parseResponse(
        expectedOwnerAppUserId: Long,
        expectedRoomId: Long,
        expectedRoomChatId: Long,
        expectedLastVisibleMessageId: Long,
        json: JSONObject
    ): Result {
        return try {
            // Repeats the input ranges of buildRequestFields, so a direct call with bad
            // expectations also ends as a contract error.
            if (
                expectedOwnerAppUserId <= 0L ||
                expectedRoomId <= 0L ||
                expectedRoomChatId < 0L ||
                expectedLastVisibleMessageId < 0L
            ) {
                invalid()
            } else {
                val ok = json.strictBoolean("ok") ?: return invalid()
                if (!ok) {
                    // A failure reply must carry a non-blank string error, which becomes the
                    // Failure text unchanged.
                    val error = json.strictString("error") ?: return invalid()
                    if (error.isBlank()) {
                        invalid()
                    } else {
                        Result.Failure(error)
                    }
                } else {
                    // Every field must be present with an integral JSON type before any value
                    // check runs; each miss gives the same contract error.
                    val version = json.strictLong("read_ack_contract_version") ?: return invalid()
                    val chatUserId = json.strictLong("current_user_id") ?: return invalid()
                    val roomId = json.strictLong("room_id") ?: return invalid()
                    val roomChatId = json.strictLong("room_chat_id") ?: return invalid()
                    val requestedBoundary =
                        json.strictLong("requested_last_visible_message_id") ?: return invalid()
                    val effectiveBoundary =
                        json.strictLong("effective_last_read_message_id") ?: return invalid()
                    val markedCount =
                        json.strictLong("marked_message_count") ?: return invalid()
                    // The version must equal CONTRACT_VERSION exactly, and the boundaries must
                    // nest as effective ≤ requested ≤ sent. For example, after sending 50, a reply
                    // with requested 50 and effective 42 passes, while requested 51 fails.
                    if (version != CONTRACT_VERSION) {
                        invalid()
                    } else if (chatUserId <= 0L) {
                        invalid()
                    } else if (roomId != expectedRoomId || roomChatId != expectedRoomChatId) {
                        invalid()
                    } else if (
                        requestedBoundary < 0L ||
                        requestedBoundary > expectedLastVisibleMessageId
                    ) {
                        invalid()
                    } else if (
                        effectiveBoundary < 0L ||
                        effectiveBoundary > requestedBoundary
                    ) {
                        invalid()
                    } else if (markedCount !in 0L..Int.MAX_VALUE.toLong()) {
                        invalid()
                    } else {
                        Result.Success(
                            ownerAppUserId = expectedOwnerAppUserId,
                            chatUserId = chatUserId,
                            roomId = roomId,
                            roomChatId = roomChatId,
                            requestedLastVisibleMessageId = requestedBoundary,
                            effectiveLastReadMessageId = effectiveBoundary,
                            markedMessageCount = markedCount.toInt()
                        )
                    }
                }
            }
        } catch (_: Throwable) {
            // Any exception while reading the reply is reported as the same contract failure
            // instead of being thrown to the caller.
            invalid()
        }
    }

    /**
     * Called only when buildRequestFields returned null. The owner is checked first, so a bad
     * owner hides bad ids.
     */
    private fun badInput(
        expectedOwnerAppUserId: Long,
        roomId: Long,
        roomChatId: Long,
        lastVisibleMessageId: Long
    ): Result.Failure {
        return when {
            expectedOwnerAppUserId <= 0L -> Result.Failure(ERROR_BAD_OWNER)
            roomId <= 0L -> Result.Failure(ERROR_BAD_ROOM_ID)
            roomChatId < 0L -> Result.Failure(ERROR_BAD_ROOM_CHAT_ID)
            lastVisibleMessageId < 0L -> Result.Failure(ERROR_BAD_LAST_VISIBLE_MESSAGE_ID)
            else -> invalid()
        }
    }

    /**
     * These getters refuse coercion. A string "true" or a numeric string is rejected here, whereas
     * JSONObject's own typed getters would convert it.
     */
    private fun JSONObject.strictBoolean(name: String): Boolean? {
        if (!has(name)) return null
        return get(name) as? Boolean
    }

    private fun JSONObject.strictString(name: String): String? {
        if (!has(name)) return null
        return get(name) as? String
    }

    /**
     * Only integral boxed types pass; any other value, such as a Double like 3.0 or a String,
     * gives null.
     */
    private fun JSONObject.strictLong(name: String): Long? {
        if (!has(name)) return null
        return when (val value = get(name)) {
            is Byte -> value.toLong()
            is Short -> value.toLong()
            is Int -> value.toLong()
            is Long -> value
            else -> null
        }
    }

    private fun invalid(): Result.Failure = Result.Failure(ERROR_INVALID_CONTRACT)

    /**
     * Replies that declare any other read_ack_contract_version are rejected.
     */
    private const val CONTRACT_VERSION = 1L
    private const val ERROR_BAD_LAST_VISIBLE_MESSAGE_ID =
        "bad_last_visible_message_id"
    private const val ERROR_BAD_OWNER = "bad_owner"
    private const val ERROR_BAD_ROOM_CHAT_ID = "bad_room_chat_id"
    private const val ERROR_BAD_ROOM_ID = "bad_room_id"
    private const val ERROR_INVALID_CONTRACT = "invalid_read_ack_contract"
    private const val ERROR_OWNER_CHANGED = "owner_changed"
}
