/*
 * Loads a poll by poll id, message id or both. After a chat token is issued for the expected
 * owner, the positive ids become query parameters of a GET through getJson. The reply's poll
 * object then goes through parsePoll, and any failure comes back as a PollResult with ok false.
 */
package ru.ralmeno.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatNativeApiClient.fetchPollBlock(
    pollId: Long,
    messageId: Long,
    expectedOwnerAppUserId: Long,
): ChatNativeApiClient.PollResult = withContext(Dispatchers.IO) {
    // At least one id must be positive. A non-positive id is simply left out, so pollId 0 with
    // messageId 42 sends only message_id=42.
    if (pollId <= 0L && messageId <= 0L) return@withContext ChatNativeApiClient.PollResult(ok = false, error = "bad_request")
    val tokenResult = issueCurrentChatToken(
        expectedOwnerAppUserId = expectedOwnerAppUserId,
    )
    if (!tokenResult.ok || tokenResult.token.isBlank()) {
        return@withContext ChatNativeApiClient.PollResult(ok = false, error = tokenResult.error.ifBlank { "chat_token_error" })
    }
    val query = buildList {
        if (pollId > 0L) add("poll_id=$pollId")
        if (messageId > 0L) add("message_id=$messageId")
    }.joinToString("&")
    val result = getJson("https://chat.example/api/mobile/chat/poll_get.php?$query", tokenResult)
    if (!result.ok) return@withContext ChatNativeApiClient.PollResult(ok = false, error = result.error)
    val json = result.json ?: return@withContext ChatNativeApiClient.PollResult(ok = false, error = "invalid_json")
    if (!json.optBoolean("ok", false)) {
        return@withContext ChatNativeApiClient.PollResult(ok = false, error = json.optString("error", "server_error"))
    }
    val poll = parsePoll(json.optJSONObject("poll"))
    // The message id comes from the reply's message_id, then the parsed poll, then the argument.
    // The poll id comes from the parsed poll, else the argument, which may be 0.
    return@withContext ChatNativeApiClient.PollResult(
        ok = true,
        poll = poll,
        messageId = json.optLong("message_id", poll?.messageId ?: messageId),
        pollId = poll?.id ?: pollId,
    )
}
