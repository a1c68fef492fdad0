/*
 * Opens a direct chat with another user. After the user id is checked to be positive, a chat token
 * is issued for the expected owner and a single user_id field is posted as a URL-encoded form. A
 * reply succeeds only when its ok field is true. Only then is the chat user id remembered and the
 * room id and title read.
 */
package ru.ralmeno.app

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.ralmeno.app.ChatNativeApiClient.StartDirectResult

internal suspend fun startDirectBlock(
    userId: Long,
    expectedOwnerAppUserId: Long,
): StartDirectResult = withContext(Dispatchers.IO) {
    if (userId <= 0L) return@withContext StartDirectResult(false, error = "bad_user_id")
    val tokenResult = ChatNativeApiClient.issueCurrentChatToken(expectedOwnerAppUserId = expectedOwnerAppUserId)
    if (!tokenResult.ok || tokenResult.token.isNullOrBlank()) {
        return@withContext StartDirectResult(false, error = tokenResult.error.ifBlank { "chat_token_error" })
    }
    val body = listOf("user_id" to userId.toString()).joinToString("&") { (key, value) ->
        "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
    }
    val result = ChatNativeApiClient.postJson(
        "https://chat.app.example/api/mobile/chat/start_direct.php",
        tokenResult,
        body,
    )
    if (!result.ok) return@withContext StartDirectResult(false, error = result.error)
    val json = result.json ?: return@withContext StartDirectResult(false, error = "invalid_json")
    // For the error text, the error field is preferred, then message, then server_error.
    if (!json.optBoolean("ok", false)) {
        return@withContext StartDirectResult(false, error = json.optString("error", json.optString("message", "server_error")))
    }
    ChatNativeApiClient.rememberChatUserId(tokenResult.ownerAppUserId, json)
    // A missing room_id gives 0. The title falls back to display_title and then to an empty
    // string, and is trimmed.
    StartDirectResult(
        ok = true,
        roomId = json.optLong("room_id", 0L),
        title = json.optString("title", json.optString("display_title", "")).trim(),
    )
}
