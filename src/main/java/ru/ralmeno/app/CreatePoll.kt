/*
 * Creates a poll in a room, with options sent as a JSON array. The question and options are
 * cleaned and checked locally first. Then a chat token is issued for the expected owner and the
 * form is posted. Each failure stage maps to a PollResult error code, and on success the ids are
 * taken from the parsed reply.
 */
package ru.ralmeno.app

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray

suspend fun createPollBlock(
    question: String,
    options: List<String>,
    expectedOwnerAppUserId: Long,
    roomId: Long,
    roomChatId: Long,
    isAnonymous: Boolean,
    allowsMultipleAnswers: Boolean
): ChatNativeApiClient.PollResult = withContext(Dispatchers.IO) {
    val cleanQuestion = question.trim()
    // Options are trimmed and blank ones dropped before the size check. For example, ["Yes", " ",
    // "No "] becomes ["Yes", "No"] and passes, while ["Yes", " "] leaves one option and gives
    // bad_request.
    val cleanOptions = options.map { it.trim() }.filter { it.isNotBlank() }
    if (cleanQuestion.isBlank() || cleanOptions.size < 2) {
        return@withContext ChatNativeApiClient.PollResult(false, error = "bad_request")
    }

    val tokenResult = ChatNativeApiClient.issueCurrentChatToken(expectedOwnerAppUserId = expectedOwnerAppUserId)
    if (!tokenResult.ok || tokenResult.token.isBlank()) {
        return@withContext ChatNativeApiClient.PollResult(false, error = tokenResult.error.ifBlank { "chat_token_error" })
    }

    // The whole option list travels as one JSON string inside a single form field, and it is
    // URL-encoded with the other values below.
    val optionsJson = JSONArray().apply {
        cleanOptions.forEach { put(it) }
    }.toString()

    // Ids are sent as decimal strings and the two flags as "1" or "0".
    val body = mapOf(
        "room_id" to roomId.toString(),
        "room_chat_id" to roomChatId.toString(),
        "question" to cleanQuestion,
        "options" to optionsJson,
        "is_anonymous" to if (isAnonymous) "1" else "0",
        "allows_multiple_answers" to if (allowsMultipleAnswers) "1" else "0"
    ).entries.joinToString("&") { (k, v) ->
        URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
    }

    val result = ChatNativeApiClient.postJson(
        url = "https://chat.app.example/api/mobile/chat/poll_create.php",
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
    // A top-level message_id in the reply wins. Without it, the poll's own messageId is used, then
    // 0. pollId is 0 when the reply has no poll object or it does not parse.
    ChatNativeApiClient.PollResult(
        ok = true,
        poll = poll,
        messageId = json.optLong("message_id", poll?.messageId ?: 0L),
        pollId = poll?.id ?: 0L
    )
}
