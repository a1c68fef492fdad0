package ru.ralmeno.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import ru.ralmeno.app.ChatNativeApiClient.PollResult

/**
 * Casts a vote on a poll. The chosen option ids travel as one JSON array string in a single form
 * field, the way poll_create.php takes its options. Every failure returns PollResult with ok false
 * and an error code instead of throwing.
 */
internal suspend fun ChatNativeApiClient.votePollBlock(
    pollId: Long,
    optionIds: List<Int>,
    expectedOwnerAppUserId: Long
): PollResult = withContext(Dispatchers.IO) {
    // A repeated id would count one choice twice.
    val cleanOptionIds = optionIds.distinct()
    if (pollId <= 0L || cleanOptionIds.isEmpty()) {
        return@withContext PollResult(false, error = "bad_request")
    }
    val token = issueCurrentChatToken(expectedOwnerAppUserId = expectedOwnerAppUserId)
    if (!token.ok || token.token.isBlank()) {
        return@withContext PollResult(false, error = token.error.ifBlank { "chat_token_error" })
    }
    val body = formBody(
        "poll_id" to pollId.toString(),
        "option_ids" to JSONArray().apply { cleanOptionIds.forEach { put(it) } }.toString()
    )
    val result = postJson("https://chat.app.example/api/mobile/chat/poll_vote.php", token, body)
    if (!result.ok) return@withContext PollResult(false, error = result.error)
    val json = result.json ?: return@withContext PollResult(false, error = "invalid_json")
    if (!json.optBoolean("ok", false)) {
        return@withContext PollResult(false, error = json.optString("error", "server_error"))
    }
    // The updated poll carries the new counts and my_votes, which the caller applies as they are.
    val poll = parsePoll(json.optJSONObject("poll"))
    PollResult(true, poll, poll?.messageId ?: 0L, pollId)
}
