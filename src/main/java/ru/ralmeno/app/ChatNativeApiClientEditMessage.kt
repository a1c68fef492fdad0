/*
 * Edits one chat message on the server. The text is trimmed and checked locally first. A chat
 * token is then issued for the expected owner, and the message id and new text are sent as a
 * URL-encoded form body through postJson. Each failure checked here comes back as an
 * EditMessageResult with ok false and an error code, and a success carries the message id from the
 * reply.
 */
package ru.ralmeno.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatNativeApiClient.editMessageBlock(
    messageId: Long,
    text: String,
    expectedOwnerAppUserId: Long,
): ChatNativeApiClient.EditMessageResult = withContext(Dispatchers.IO) {
    // The checks run on the trimmed text, so the 5000-character limit counts only what is left
    // after leading and trailing whitespace is removed. For example, 4999 characters plus a
    // trailing newline still pass.
    val cleanText = text.trim()
    if (messageId <= 0L) return@withContext ChatNativeApiClient.EditMessageResult(ok = false, error = "bad_message_id")
    if (cleanText.isBlank()) return@withContext ChatNativeApiClient.EditMessageResult(ok = false, error = "empty_message")
    if (cleanText.length > 5000) return@withContext ChatNativeApiClient.EditMessageResult(ok = false, error = "message_too_long")

    val tokenResult = issueCurrentChatToken(
        expectedOwnerAppUserId = expectedOwnerAppUserId,
    )
    if (!tokenResult.ok || tokenResult.token.isBlank()) {
        return@withContext ChatNativeApiClient.EditMessageResult(ok = false, error = tokenResult.error.ifBlank { "chat_token_error" })
    }

    // Both key and value are percent-encoded, so an & or = inside the message cannot split the
    // form fields.
    val body = listOf(
        "message_id" to messageId.toString(),
        "message" to cleanText,
    ).joinToString("&") { (key, value) ->
        "${java.net.URLEncoder.encode(key, "UTF-8")}=${java.net.URLEncoder.encode(value, "UTF-8")}"
    }
    val result = postJson("https://chat.example/api/mobile/chat/edit.php", tokenResult, body)
    if (!result.ok) return@withContext ChatNativeApiClient.EditMessageResult(ok = false, error = result.error)
    val json = result.json ?: return@withContext ChatNativeApiClient.EditMessageResult(ok = false, error = "invalid_json")
    if (!json.optBoolean("ok", false)) {
        return@withContext ChatNativeApiClient.EditMessageResult(ok = false, error = json.optString("error", "server_error"))
    }
    // If the reply omits message_id, the requested id is returned instead.
    return@withContext ChatNativeApiClient.EditMessageResult(
        ok = true,
        messageId = json.optLong("message_id", messageId),
    )
}
