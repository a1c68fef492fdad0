/*
 * Changes the notification settings of one room chat while guarding against a switch of the
 * signed-in app user. An owner guard is captured first, and its app token is exchanged for a chat
 * token. The guard is checked again before the body is built, before posting and after the reply,
 * so a change at any of these stages returns owner_changed. The guard is also passed to postJson
 * along with the token.
 */
package ru.ralmeno.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.ralmeno.app.ChatNativeApiClient.FcmTokenResult
import ru.ralmeno.app.ChatNativeApiClient.NotificationMode

internal suspend fun setRoomChatNotificationsWork(
    roomId: Long,
    roomChatId: Long,
    expectedOwnerAppUserId: Long,
    mode: NotificationMode,
): FcmTokenResult = withContext(Dispatchers.IO) {
    // Unlike message sending, a room chat id of zero is rejected here.
    if (roomId <= 0L || roomChatId <= 0L) return@withContext FcmTokenResult(false, error = "bad_room_chat")
    val ownerGuard = ChatNativeApiClient.captureOwnerGuard(expectedOwnerAppUserId)
        ?: return@withContext FcmTokenResult(false, error = "owner_changed")
    val tokenResult = ChatNativeApiClient.issueChatToken(appToken = ownerGuard.appToken)
    if (!tokenResult.ok || tokenResult.token.isNullOrBlank()) {
        return@withContext FcmTokenResult(false, error = tokenResult.error.ifBlank { "chat_token_error" })
    }
    // Abort whenever the signed-in app user changed while the request was in progress.
    if (!ownerGuard.isCurrent()) return@withContext FcmTokenResult(false, error = "owner_changed")
    // Only MUTED turns the flag off. Any other mode sends notifications_enabled=1 together with
    // its own wire value.
    val enabled = mode != NotificationMode.MUTED
    val body = ChatNativeApiClient.formBody(
        "room_id" to roomId.toString(),
        "room_chat_id" to roomChatId.toString(),
        "notifications_enabled" to if (enabled) "1" else "0",
        "mode" to mode.wireValue,
    )
    if (!ownerGuard.isCurrent()) return@withContext FcmTokenResult(false, error = "owner_changed")
    val result = ChatNativeApiClient.postJson(
        "https://chat.app.example/api/mobile/chat/notification_settings.php",
        tokenResult.token,
        body,
        ownerGuard,
    )
    if (!result.ok) return@withContext FcmTokenResult(false, error = result.error)
    val json = result.json ?: return@withContext FcmTokenResult(false, error = "invalid_json")
    // A reply without an ok field counts as failure, and reports server_error when it carries no
    // error string.
    if (!json.optBoolean("ok", false)) return@withContext FcmTokenResult(false, error = json.optString("error", "server_error"))
    if (!ownerGuard.isCurrent()) return@withContext FcmTokenResult(false, error = "owner_changed")
    FcmTokenResult(ok = true)
}
