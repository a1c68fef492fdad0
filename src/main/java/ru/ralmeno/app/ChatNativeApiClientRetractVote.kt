/*
 * Asks the backend to retract a vote on a poll. It checks the id, gets a chat token tied to the
 * expected owner, posts a form-encoded poll_id, and maps each failed stage to a PollResult error
 * code.
 */
package ru.ralmeno.app

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.ralmeno.app.ChatNativeApiClient.PollResult

internal suspend fun ChatNativeApiClient.retractVoteBlock(pollId: Long, expectedOwnerAppUserId: Long): PollResult =
    withContext(Dispatchers.IO) {
        // Ids of zero or below fail before any token or network work.
        if (pollId <= 0L) {
            return@withContext PollResult(false, error = "bad_request")
        }
        val token = issueCurrentChatToken(expectedOwnerAppUserId = expectedOwnerAppUserId)
        // A blank token counts as failure even when ok is true.
        if (!token.ok || token.token.isBlank()) {
            return@withContext PollResult(false, error = token.error.ifBlank { "chat_token_error" })
        }
        // Both names and values are URL-encoded, so pollId 42 gives the body poll_id=42.
        val body = listOf("poll_id" to pollId.toString()).joinToString("&") { item ->
            "${URLEncoder.encode(item.first, "UTF-8")}=${URLEncoder.encode(item.second, "UTF-8")}"
        }
        val result = postJson("https://chat.backend.example/api/mobile/chat/poll_retract.php", token, body)
        if (!result.ok) return@withContext PollResult(false, error = result.error)
        val json = result.json ?: return@withContext PollResult(false, error = "invalid_json")
        if (!json.optBoolean("ok", false)) {
            return@withContext PollResult(false, error = json.optString("error", "server_error"))
        }
        val poll = parsePoll(json.optJSONObject("poll"))
        // The message id is 0 when parsePoll returns null, and the requested pollId is echoed
        // back.
        PollResult(true, poll, poll?.messageId ?: 0L, pollId)
    }
