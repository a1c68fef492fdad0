/*
 * Fetches a passive-mode message snapshot for a chat room through the mobile chat JSON endpoint
 * and checks the reply against a strict contract before returning it. Both public fetch methods go
 * through fetchWithProfile, which checks the arguments, builds the query with buildPath and
 * confirms that the cached user and auth token match the expected owner. It then makes the request
 * and checks the owner and token again, both after the response arrives and after parsing.
 * parseResponse checks the passive-specific fields itself and hands the message and room checks to
 * the authoritative snapshot parser, whose Snapshot type it reuses. Malformed replies become the
 * single invalid-contract failure, while a non-blank server error string is passed through
 * unchanged.
 */
package ru.ralmeno.app

import java.net.URLEncoder
import org.json.JSONObject

/**
 * Client for the passive messages_passive.php snapshot endpoint.
 */
internal object ChatPassiveMessageSnapshotApiClient {
    /**
     * Matched exactly: a reply with passive_contract_version 2 is rejected as an invalid contract.
     */
    private const val PASSIVE_CONTRACT_VERSION = 1L
    private const val READ_MODE_PASSIVE = "passive"
    private const val ERROR_INVALID_CONTRACT = "invalid_passive_message_snapshot_contract"
    private const val ERROR_OWNER_CHANGED = "owner_changed"
    private const val ERROR_BAD_OWNER = "bad_owner"
    private const val ERROR_BAD_ROOM_ID = "bad_room_id"
    private const val ERROR_BAD_ROOM_CHAT_ID = "bad_room_chat_id"
    private const val ERROR_BAD_AROUND_MESSAGE_ID = "bad_around_message_id"
    private const val ERROR_BAD_RESUME_UNREAD_MESSAGE_ID = "bad_resume_unread_message_id"
    private const val ERROR_BAD_RESUME_COMBINATION = "bad_resume_combination"
    private const val ERROR_AROUND_MESSAGE_NOT_FOUND = "around_message_not_found"

    /**
     * Failure holds either one of the local codes below or the server's own error string, copied
     * verbatim from the response.
     */
    sealed class Result {
        data class Success(
            val snapshot: ChatAuthoritativeMessageSnapshotApiClient.Snapshot
        ) : Result()

        data class Failure(
            val error: String
        ) : Result()
    }

    /**
     * Uses the default timeout profile; aroundMessageId 0 means no anchor message and a null
     * resumeUnreadMessageId means no resume point.
     */
    suspend fun fetch(
        expectedOwnerAppUserId: Long,
        roomId: Long,
        roomChatId: Long,
        aroundMessageId: Long = 0L,
        resumeUnreadMessageId: Long? = null
    ): Result {
        return fetchWithProfile(
            expectedOwnerAppUserId = expectedOwnerAppUserId,
            roomId = roomId,
            roomChatId = roomChatId,
            aroundMessageId = aroundMessageId,
            resumeUnreadMessageId = resumeUnreadMessageId,
            timeoutProfile = ChatNativeApiClient.DEFAULT_HTTP_TIMEOUT_PROFILE
        )
    }

    /**
     * Same as [fetch], but uses the initial-open HTTP timeout profile.
     */
    internal suspend fun fetchForInitialOpen(
        expectedOwnerAppUserId: Long,
        roomId: Long,
        roomChatId: Long,
        aroundMessageId: Long = 0L,
        resumeUnreadMessageId: Long? = null
    ): Result {
        return fetchWithProfile(
            expectedOwnerAppUserId = expectedOwnerAppUserId,
            roomId = roomId,
            roomChatId = roomChatId,
            aroundMessageId = aroundMessageId,
            resumeUnreadMessageId = resumeUnreadMessageId,
            timeoutProfile = ChatNativeApiClient.INITIAL_OPEN_HTTP_TIMEOUT_PROFILE
        )
    }

    private suspend fun fetchWithProfile(
        expectedOwnerAppUserId: Long,
        roomId: Long,
        roomChatId: Long,
        aroundMessageId: Long,
        resumeUnreadMessageId: Long?,
        timeoutProfile: ChatNativeApiClient.HttpTimeoutProfile
    ): Result {
        // Checks run in order and the first one that fails decides the code; roomChatId may be 0,
        // but the owner and room ids must be positive.
        if (expectedOwnerAppUserId <= 0L) return Result.Failure(ERROR_BAD_OWNER)
        if (roomId <= 0L) return Result.Failure(ERROR_BAD_ROOM_ID)
        if (roomChatId < 0L) return Result.Failure(ERROR_BAD_ROOM_CHAT_ID)
        if (aroundMessageId < 0L) return Result.Failure(ERROR_BAD_AROUND_MESSAGE_ID)
        if (resumeUnreadMessageId != null && resumeUnreadMessageId < 0L) {
            return Result.Failure(ERROR_BAD_RESUME_UNREAD_MESSAGE_ID)
        }
        // Anchoring and resuming exclude each other: aroundMessageId 5 with resumeUnreadMessageId
        // 7 yields bad_resume_combination, while resumeUnreadMessageId 0 with no anchor is
        // accepted.
        if (aroundMessageId > 0L && resumeUnreadMessageId != null) {
            return Result.Failure(ERROR_BAD_RESUME_COMBINATION)
        }

        // buildPath rejects exactly the inputs already refused above, so this fallback is not
        // reached with the checks as they stand.
        val path = buildPath(roomId, roomChatId, aroundMessageId, resumeUnreadMessageId)
            ?: return invalid()
        // A missing cached user maps to 0, which can never equal the expected owner because that
        // was required to be positive.
        val ownerAtStart = ApiClient.cachedUser()?.id ?: 0L
        val tokenAtStart = ApiClient.currentAuthToken()
        // The token read here is kept and compared against the current token after the request, so
        // a token refresh in between also discards the response.
        if (ownerAtStart != expectedOwnerAppUserId || tokenAtStart.isBlank()) {
            return Result.Failure(ERROR_OWNER_CHANGED)
        }
        if (!isSameOwnerAndToken(expectedOwnerAppUserId, tokenAtStart)) {
            return Result.Failure(ERROR_OWNER_CHANGED)
        }

        val json = ChatNativeApiClient.mobileChatJson(
            pathAndQuery = path,
            timeoutProfile = timeoutProfile
        )
        // Drop the response if the signed-in user or token changed during the request.
        if (!isSameOwnerAndToken(expectedOwnerAppUserId, tokenAtStart)) {
            return Result.Failure(ERROR_OWNER_CHANGED)
        }
        val result = parseResponse(
            expectedOwnerAppUserId,
            roomId,
            roomChatId,
            json,
            aroundMessageId,
            resumeUnreadMessageId
        )
        // Only a Success is discarded on an owner or token change; Failure results are returned
        // unchanged.
        if (result is Result.Success && !isSameOwnerAndToken(expectedOwnerAppUserId, tokenAtStart)) {
            return Result.Failure(ERROR_OWNER_CHANGED)
        }
        return result
    }

    /**
     * For example, buildPath(10, 0, 0, 3) gives
     * messages_passive.php?room_id=10&room_chat_id=0&resume_unread_id=3; invalid or conflicting
     * arguments give null.
     */
    internal fun buildPath(
        roomId: Long,
        roomChatId: Long,
        aroundMessageId: Long = 0L,
        resumeUnreadMessageId: Long? = null
    ): String? {
        if (roomId <= 0L || roomChatId < 0L || aroundMessageId < 0L) return null
        if (resumeUnreadMessageId != null && resumeUnreadMessageId < 0L) return null
        if (aroundMessageId > 0L && resumeUnreadMessageId != null) return null
        return buildString {
            append("messages_passive.php?room_id=")
            append(encoded(roomId))
            append("&room_chat_id=")
            append(encoded(roomChatId))
            // The around_id branch comes first, but the combination check above means at most one
            // of the two parameters is ever present.
            when {
                aroundMessageId > 0L -> {
                    append("&around_id=")
                    append(encoded(aroundMessageId))
                }
                resumeUnreadMessageId != null -> {
                    append("&resume_unread_id=")
                    append(encoded(resumeUnreadMessageId))
                }
            }
        }
    }

    /**
     * Repeats the argument checks of fetchWithProfile, but any failure here returns the generic
     * invalid-contract code rather than the specific bad-argument codes.
     */
    internal fun parseResponse(
        expectedOwnerAppUserId: Long,
        expectedRoomId: Long,
        expectedRoomChatId: Long,
        json: JSONObject,
        expectedAroundMessageId: Long = 0L,
        expectedResumeUnreadMessageId: Long? = null
    ): Result {
        return try {
            if (expectedOwnerAppUserId <= 0L ||
                expectedRoomId <= 0L ||
                expectedRoomChatId < 0L ||
                expectedAroundMessageId < 0L ||
                expectedResumeUnreadMessageId != null && expectedResumeUnreadMessageId < 0L ||
                expectedAroundMessageId > 0L && expectedResumeUnreadMessageId != null
            ) {
                return invalid()
            }

            // ok must be a real JSON boolean; a string "true" or a missing key makes the reply
            // invalid.
            val ok = json.strictBoolean("ok") ?: return invalid()
            if (!ok) {
                // A refusal without a usable error string is treated as a contract violation
                // rather than an empty failure code.
                val error = json.strictString("error") ?: return invalid()
                if (error.isBlank()) return invalid()
                return Result.Failure(error)
            }

            val readMode = json.strictString("read_mode") ?: return invalid()
            if (readMode != READ_MODE_PASSIVE) return invalid()
            val contractVersion = json.strictLong("passive_contract_version") ?: return invalid()
            if (contractVersion != PASSIVE_CONTRACT_VERSION) return invalid()
            // The echo is required only when a resume point was requested; expecting 7 but
            // receiving 8 rejects the reply.
            if (expectedResumeUnreadMessageId != null) {
                val echoedResumeUnreadId = json.strictLong("resume_unread_id") ?: return invalid()
                if (echoedResumeUnreadId != expectedResumeUnreadMessageId) return invalid()
            }

            // Any failure from the authoritative parser is replaced by the invalid-contract code,
            // so its specific error is not passed on.
            val authoritativeResult = ChatAuthoritativeMessageSnapshotApiClient.parseResponse(
                expectedOwnerAppUserId,
                expectedRoomId,
                expectedRoomChatId,
                json
            )
            when (authoritativeResult) {
                is ChatAuthoritativeMessageSnapshotApiClient.Result.Failure -> invalid()
                is ChatAuthoritativeMessageSnapshotApiClient.Result.Success -> {
                    // With an anchor, the returned messages must include that id; otherwise the
                    // reply counts as a missing anchor even though it is well formed.
                    if (
                        expectedAroundMessageId > 0L &&
                        authoritativeResult.snapshot.messages.none {
                            it.id == expectedAroundMessageId
                        }
                    ) {
                        Result.Failure(ERROR_AROUND_MESSAGE_NOT_FOUND)
                    } else {
                        Result.Success(authoritativeResult.snapshot)
                    }
                }
            }
        } catch (_: Throwable) {
            // Any exception thrown while reading the JSON or during the authoritative parse
            // becomes the invalid-contract failure.
            invalid()
        }
    }

    private fun isSameOwnerAndToken(
        expectedOwnerAppUserId: Long,
        expectedToken: String
    ): Boolean {
        // A null cached user makes the id comparison false, and a blank expected token never
        // matches.
        return ApiClient.cachedUser()?.id == expectedOwnerAppUserId &&
            expectedToken.isNotBlank() &&
            ApiClient.currentAuthToken() == expectedToken
    }

    private fun encoded(value: Long): String {
        // The values are non-negative integers at this point, so their decimal digits pass through
        // the encoding unchanged.
        return URLEncoder.encode(value.toString(), "UTF-8")
    }

    private fun JSONObject.strictBoolean(name: String): Boolean? {
        if (!has(name)) return null
        // The cast rejects values of other JSON types, so a missing key and a wrongly typed value
        // both give null.
        return get(name) as? Boolean
    }

    private fun JSONObject.strictString(name: String): String? {
        if (!has(name)) return null
        return get(name) as? String
    }

    private fun JSONObject.strictLong(name: String): Long? {
        if (!has(name)) return null
        // Integer values are widened to Long, while numbers that org.json parsed as Double, such
        // as 1.0, and numeric strings such as "1" give null.
        return when (val value = get(name)) {
            is Byte -> value.toLong()
            is Short -> value.toLong()
            is Int -> value.toLong()
            is Long -> value
            else -> null
        }
    }

    /**
     * All contract violations share this one code, so callers cannot tell which check failed.
     */
    private fun invalid(): Result.Failure = Result.Failure(ERROR_INVALID_CONTRACT)
}
