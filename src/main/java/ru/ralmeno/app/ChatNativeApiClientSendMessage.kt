/*
 * Validates an outgoing chat message on the IO dispatcher, issues a chat token for the expected
 * owner, and posts the message as a URL-encoded form. The checks run in a fixed order: room ids,
 * then trimmed text, then the client message id, so the first rule that fails decides the error
 * code returned. A token is requested only after every check passes. Its owner id is then given to
 * rememberChatUserId together with the reply, before the reply is parsed into the result.
 */
package ru.ralmeno.app

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import ru.ralmeno.app.ChatNativeApiClient.SendMessageResult

internal suspend fun sendMessageBlock(
    text: String,
    roomId: Long,
    roomChatId: Long,
    clientMessageId: String,
    expectedOwnerAppUserId: Long,
    replyToMessageId: Long?,
    mentionUserIds: List<Long>,
): SendMessageResult = withContext(Dispatchers.IO) {
    // The blank and 5000-character checks apply to the trimmed text, and the trimmed text is what
    // gets sent, so "  hi  " goes out as "hi".
    val cleanText = text.trim()
    if (roomId <= 0L) return@withContext SendMessageResult(false, error = "bad_room_id")
    if (roomChatId < 0L) return@withContext SendMessageResult(false, error = "bad_room_chat_id")
    if (cleanText.isBlank()) return@withContext SendMessageResult(false, error = "empty_message")
    if (cleanText.length > 5000) return@withContext SendMessageResult(false, error = "message_too_long")
    val cleanClientMessageId = clientMessageId.trim()
    // An empty id is allowed and left out of the form. A non-empty id must be 16 to 64 characters
    // and start with a letter or digit, so a 10-character id fails with bad_client_message_id.
    if (cleanClientMessageId.isNotEmpty() && !Regex("[A-Za-z0-9][A-Za-z0-9._:-]{15,63}").matches(cleanClientMessageId)) {
        return@withContext SendMessageResult(false, error = "bad_client_message_id")
    }
    // A token reported as ok but with a blank value also counts as failure. A blank error falls
    // back to chat_token_error.
    val tokenResult = ChatNativeApiClient.issueCurrentChatToken(expectedOwnerAppUserId = expectedOwnerAppUserId)
    if (!tokenResult.ok || tokenResult.token.isNullOrBlank()) {
        return@withContext SendMessageResult(false, error = tokenResult.error.ifBlank { "chat_token_error" })
    }
    val body = buildList {
        add("room_id" to roomId.toString())
        add("room_chat_id" to roomChatId.toString())
        add("message" to cleanText)
        if (cleanClientMessageId.isNotEmpty()) add("client_message_id" to cleanClientMessageId)
        if (replyToMessageId != null && replyToMessageId > 0L) add("reply_to" to replyToMessageId.toString())
        // Non-positive ids are dropped, duplicates are removed keeping the first occurrence, and
        // at most 20 are kept. For example, [5, 0, 5, 7] becomes [5, 7] and is sent as the JSON
        // text "[5,7]".
        val cleanMentionUserIds = mentionUserIds.asSequence()
            .filter { it > 0L }
            .distinct()
            .take(20)
            .toList()
        if (cleanMentionUserIds.isNotEmpty()) {
            add("mention_user_ids" to JSONArray().apply {
                cleanMentionUserIds.forEach { put(it) }
            }.toString())
        }
    }.joinToString(separator = "&") { (key, value) ->
        "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
    }
    val result = ChatNativeApiClient.postJson(
        "https://chat.app.example/api/mobile/chat/send.php",
        tokenResult,
        body,
    )
    if (!result.ok) {
        return@withContext SendMessageResult(false, error = result.error)
    }
    // A successful call with no parsed body is reported as invalid_json instead of being handed
    // on.
    val json = result.json ?: return@withContext SendMessageResult(false, error = "invalid_json")
    ChatNativeApiClient.rememberChatUserId(tokenResult.ownerAppUserId, json)
    ChatNativeApiClient.parseSendMessageResult(json)
}
