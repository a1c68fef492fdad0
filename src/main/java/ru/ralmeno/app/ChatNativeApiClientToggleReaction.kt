/*
 * Toggles one reaction on a message. It checks the message id and the trimmed reaction key, issues
 * a chat token for the expected owner, and posts both fields as a URL-encoded form. The reply must
 * carry ok set to true; otherwise its error string, or server_error, is returned.
 */
package ru.ralmeno.app

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.ralmeno.app.ChatNativeApiClient.ToggleReactionResult

internal suspend fun toggleReactionBlock(
    reactionKey: String,
    messageId: Long,
    expectedOwnerAppUserId: Long,
): ToggleReactionResult = withContext(Dispatchers.IO) {
    // The trimmed key is both checked and sent, so surrounding whitespace never reaches the
    // server.
    val cleanKey = reactionKey.trim()
    if (messageId <= 0L) return@withContext ToggleReactionResult(false, error = "bad_message_id")
    if (cleanKey.isBlank()) return@withContext ToggleReactionResult(false, error = "bad_reaction")
    // Both validation failures return before any token is requested.
    val tokenResult = ChatNativeApiClient.issueCurrentChatToken(expectedOwnerAppUserId = expectedOwnerAppUserId)
    if (!tokenResult.ok || tokenResult.token.isNullOrBlank()) {
        return@withContext ToggleReactionResult(false, error = tokenResult.error.ifBlank { "chat_token_error" })
    }
    val body = listOf(
        "message_id" to messageId.toString(),
        "reaction_key" to cleanKey,
    ).joinToString("&") { (key, value) ->
        "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
    }
    val result = ChatNativeApiClient.postJson(
        "https://chat.app.example/api/mobile/chat/reaction.php",
        tokenResult,
        body,
    )
    if (!result.ok) return@withContext ToggleReactionResult(false, error = result.error)
    val json = result.json ?: return@withContext ToggleReactionResult(false, error = "invalid_json")
    if (!json.optBoolean("ok", false)) {
        return@withContext ToggleReactionResult(false, error = json.optString("error", "server_error"))
    }
    // If the reply leaves out message_id, the id from the request is returned instead.
    ToggleReactionResult(
        ok = true,
        messageId = json.optLong("message_id", messageId),
    )
}
