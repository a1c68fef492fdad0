/*
 * Closes a poll on the chat server and wraps every outcome in a PollResult. A non-positive id is
 * rejected locally. Otherwise a chat token is issued for the expected owner, the id is posted as a
 * URL-encoded form, and each failing stage returns its own error code.
 */
package ru.ralmeno.app

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun closePollBlock(
    pollId: Long,
    expectedOwnerAppUserId: Long
): ChatNativeApiClient.PollResult = withContext(Dispatchers.IO) {
    if (pollId <= 0L) {
        return@withContext ChatNativeApiClient.PollResult(false, error = "bad_request")
    }

    // If the token issuer gives a blank error, it is replaced with a generic code, so this failure
    // result never has an empty reason.
    val tokenResult = ChatNativeApiClient.issueCurrentChatToken(expectedOwnerAppUserId = expectedOwnerAppUserId)
    if (!tokenResult.ok || tokenResult.token.isBlank()) {
        return@withContext ChatNativeApiClient.PollResult(false, error = tokenResult.error.ifBlank { "chat_token_error" })
    }

    val body = listOf("poll_id" to pollId.toString())
        .joinToString("&") { (k, v) ->
            URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
        }

    val result = ChatNativeApiClient.postJson(
        url = "https://chat.app.example/api/mobile/chat/poll_close.php",
        result = tokenResult,
        body = body
    )
    if (!result.ok) {
        return@withContext ChatNativeApiClient.PollResult(false, error = result.error)
    }

    val json = result.json ?: return@withContext ChatNativeApiClient.PollResult(false, error = "invalid_json")
    if (!json.optBoolean("ok", false)) {
        return@withContext ChatNativeApiClient.PollResult(false, error = json.optString("error", "server_error"))
    }

    val poll = ChatNativeApiClient.parsePoll(json.optJSONObject("poll"))
    // messageId falls back to 0 when the reply has no parseable poll. pollId repeats the request
    // argument, not a value read from the server.
    ChatNativeApiClient.PollResult(
        ok = true,
        poll = poll,
        messageId = poll?.messageId ?: 0L,
        pollId = pollId
    )
}
