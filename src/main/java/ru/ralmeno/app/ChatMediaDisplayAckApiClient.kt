/*
 * Sends a media display acknowledgement for one chat message and checks the server's reply against
 * the request. acknowledge first validates the ids locally. It then confirms that the cached user
 * and auth token belong to the expected owner, both before and after the network call. Finally it
 * hands the JSON to parse, which accepts only a reply echoing the same room, room chat and message
 * ids with the expected contract version. Malformed replies become the invalid-contract Failure
 * instead of throwing out of parse.
 */
package ru.ralmeno.app

import org.json.JSONObject

object ChatMediaDisplayAckApiClient {
    /**
     * Must equal media_display_ack_contract_version in the reply; any other value, such as 2,
     * makes parse return the invalid-contract failure.
     */
    private const val CONTRACT_VERSION = 1L

    const val ENDPOINT = "media_display_ack.php"

    private const val ERROR_INVALID_CONTRACT = "invalid_media_display_ack_contract"
    private const val ERROR_OWNER_CHANGED = "owner_changed"
    private const val ERROR_BAD_OWNER = "bad_owner"
    private const val ERROR_BAD_ROOM_ID = "bad_room_id"
    private const val ERROR_BAD_ROOM_CHAT_ID = "bad_room_chat_id"
    private const val ERROR_BAD_MESSAGE_ID = "bad_message_id"

    sealed class Result {
        data class Success(
            val ownerAppUserId: Long,
            val roomId: Long,
            val roomChatId: Long,
            val messageId: Long,
            val alreadyConfirmed: Boolean,
        ) : Result()

        /**
         * error holds one of the local codes above, or the server's own error string when the
         * reply has ok set to false.
         */
        data class Failure(val error: String) : Result()
    }

    suspend fun acknowledge(
        expectedOwnerAppUserId: Long,
        roomId: Long,
        roomChatId: Long,
        messageId: Long,
    ): Result {
        if (expectedOwnerAppUserId <= 0L) {
            return Result.Failure(ERROR_BAD_OWNER)
        }
        if (roomId <= 0L) {
            return Result.Failure(ERROR_BAD_ROOM_ID)
        }
        // Unlike the other ids, a roomChatId of 0 is accepted, so only negative values fail here.
        if (roomChatId < 0L) {
            return Result.Failure(ERROR_BAD_ROOM_CHAT_ID)
        }
        if (messageId <= 0L) {
            return Result.Failure(ERROR_BAD_MESSAGE_ID)
        }

        // A missing cached user counts as owner 0, which cannot match because the expected owner
        // was already checked to be positive.
        val startedOwner = ApiClient.cachedUser()?.id ?: 0L
        val startedAuthMarker = ApiClient.currentAuthToken().trim()
        if (!ownerMatches(expectedOwnerAppUserId, startedOwner, startedAuthMarker)) {
            return Result.Failure(ERROR_OWNER_CHANGED)
        }

        val response = ChatNativeApiClient.mobileChatPostJsonForOwner(
            expectedOwnerAppUserId,
            ENDPOINT,
            "room_id" to roomId.toString(),
            "room_chat_id" to roomChatId.toString(),
            "message_id" to messageId.toString(),
        )

        // The owner and the auth token must be unchanged across the request.
        val endedOwner = ApiClient.cachedUser()?.id ?: 0L
        val endedAuthMarker = ApiClient.currentAuthToken().trim()
        // Besides repeating the owner check, the token string must be identical to the one read
        // before the request, so a token replaced mid-request for the same user still fails with
        // owner_changed.
        if (!ownerMatches(expectedOwnerAppUserId, endedOwner, endedAuthMarker) || endedAuthMarker != startedAuthMarker) {
            return Result.Failure(ERROR_OWNER_CHANGED)
        }

        return parse(
            expectedOwnerAppUserId = expectedOwnerAppUserId,
            expectedRoomId = roomId,
            expectedRoomChatId = roomChatId,
            expectedMessageId = messageId,
            json = response,
        )
    }

    private fun ownerMatches(expectedOwnerAppUserId: Long, currentOwnerAppUserId: Long, authMarker: String): Boolean {
        // A blank token fails even when the user ids match.
        return expectedOwnerAppUserId > 0L && currentOwnerAppUserId == expectedOwnerAppUserId && authMarker.isNotBlank()
    }

    internal fun parse(
        expectedOwnerAppUserId: Long,
        expectedRoomId: Long,
        expectedRoomChatId: Long,
        expectedMessageId: Long,
        json: JSONObject,
    ): Result {
        return try {
            // A missing ok, or a non-boolean one such as the string "true", is treated as a
            // contract violation rather than a server-reported failure.
            val ok = json.opt("ok") as? Boolean ?: return invalid()
            if (!ok) {
                val error = (json.opt("error") as? String).orEmpty().trim()
                // Server error text is passed through trimmed; a blank or absent error falls back
                // to the invalid-contract code.
                return Result.Failure(error.ifBlank { ERROR_INVALID_CONTRACT })
            }

            val version = strictLong(json, "media_display_ack_contract_version") ?: return invalid()
            val roomId = strictLong(json, "room_id") ?: return invalid()
            val roomChatId = strictLong(json, "room_chat_id") ?: return invalid()
            val messageId = strictLong(json, "message_id") ?: return invalid()
            val alreadyConfirmed = json.opt("already_confirmed") as? Boolean ?: return invalid()

            // The reply must echo the exact ids that were sent; for example, a request for message
            // 42 answered with message 43 is rejected.
            if (
                version != CONTRACT_VERSION ||
                roomId != expectedRoomId ||
                roomChatId != expectedRoomChatId ||
                messageId != expectedMessageId
            ) {
                return invalid()
            }

            // The owner id comes from the caller because the reply is never read for one.
            Result.Success(
                ownerAppUserId = expectedOwnerAppUserId,
                roomId = roomId,
                roomChatId = roomChatId,
                messageId = messageId,
                alreadyConfirmed = alreadyConfirmed,
            )
        } catch (_: Throwable) {
            // Any exception thrown while reading the JSON is mapped to the invalid-contract
            // failure.
            invalid()
        }
    }

    private fun strictLong(response: JSONObject, name: String): Long? {
        if (!response.has(name)) return null
        val raw = response.get(name)
        // Only integral boxed types are accepted; a Double like 5.0 or a numeric string like "5"
        // yields null, so parse rejects the reply.
        return when (raw) {
            is Int -> raw.toLong()
            is Long -> raw
            is Short -> raw.toLong()
            is Byte -> raw.toLong()
            else -> null
        }
    }

    private fun invalid(): Result.Failure = Result.Failure(ERROR_INVALID_CONTRACT)
}
