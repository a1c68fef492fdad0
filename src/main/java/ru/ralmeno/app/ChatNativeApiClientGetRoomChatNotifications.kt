/*
 * Reads the notification settings of one room chat for the account that was current when the call
 * began. captureOwnerGuard snapshots that owner, and the chat token is issued from the snapshot's
 * app token and tagged with its owner. isCurrent is rechecked before the request and after the
 * reply, and any mismatch yields owner_changed. The reply's mode, or its notifications_enabled
 * flag, becomes a NotificationMode, and notificationsEnabled is derived from that mode.
 */
package ru.ralmeno.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ChatNativeApiClient.getRoomChatNotificationsWork(
    roomId: Long,
    roomChatId: Long,
    expectedOwnerAppUserId: Long,
): ChatNativeApiClient.RoomChatNotificationSettingsResult = withContext(Dispatchers.IO) {
    if (roomId <= 0L || roomChatId <= 0L) {
        return@withContext ChatNativeApiClient.RoomChatNotificationSettingsResult(
            ok = false,
            error = "bad_room_chat",
        )
    }

    // A null guard ends the call with owner_changed before any token is issued.
    val ownerGuard = captureOwnerGuard(expectedOwnerAppUserId)
        ?: return@withContext ChatNativeApiClient.RoomChatNotificationSettingsResult(
            ok = false,
            error = "owner_changed",
        )

    // Pin the token to the captured owner so a slow request cannot apply
    // another account's settings to the current UI after a profile switch.
    var tokenResult = issueChatToken(ownerGuard.appToken)
    // The owner fields are replaced before ok is checked, so the result handed to getJson names
    // the guard's owner.
    tokenResult = tokenResult.copy(
        ownerAppUserId = ownerGuard.ownerAppUserId,
        ownerAppToken = ownerGuard.appToken,
    )
    if (!tokenResult.ok || tokenResult.token.isBlank()) {
        return@withContext ChatNativeApiClient.RoomChatNotificationSettingsResult(
            ok = false,
            error = tokenResult.error.ifBlank { "chat_token_error" },
        )
    }

    // Issuing the token takes time, so the owner is checked again before the request is built.
    if (!ownerGuard.isCurrent()) {
        return@withContext ChatNativeApiClient.RoomChatNotificationSettingsResult(
            ok = false,
            error = "owner_changed",
        )
    }
    val query = "room_id=${java.net.URLEncoder.encode(roomId.toString(), "UTF-8")}" +
        "&room_chat_id=${java.net.URLEncoder.encode(roomChatId.toString(), "UTF-8")}" +
        "&_=${System.currentTimeMillis()}"
    val url = "https://chat.example/api/mobile/chat/notification_settings.php?$query"
    if (!ownerGuard.isCurrent()) {
        return@withContext ChatNativeApiClient.RoomChatNotificationSettingsResult(
            ok = false,
            error = "owner_changed",
        )
    }
    val result = getJson(url, tokenResult)
    if (!result.ok) {
        return@withContext ChatNativeApiClient.RoomChatNotificationSettingsResult(
            ok = false,
            error = result.error,
        )
    }
    val json = result.json
        ?: return@withContext ChatNativeApiClient.RoomChatNotificationSettingsResult(
            ok = false,
            error = "invalid_json",
        )

    if (!json.optBoolean("ok", false)) {
        return@withContext ChatNativeApiClient.RoomChatNotificationSettingsResult(
            ok = false,
            error = json.optString("error", "server_error"),
        )
    }
    // A profile switch during the network call discards the reply rather than returning it for the
    // new account.
    if (!ownerGuard.isCurrent()) {
        return@withContext ChatNativeApiClient.RoomChatNotificationSettingsResult(
            ok = false,
            error = "owner_changed",
        )
    }

    // Prefer the explicit `mode`; without it fall back to
    // `notifications_enabled`, which counts as enabled when missing.
    val rawMode = json.optString("mode", "").trim()
    val enabled = json.optBoolean("notifications_enabled", true)
    // If mode is present, it goes to fromWire together with the flag. With no mode, a flag that is
    // missing or true gives ALL, and false gives MUTED.
    val notificationMode: ChatNativeApiClient.NotificationMode = if (rawMode.isNotEmpty()) {
        ChatNativeApiClient.NotificationMode.fromWire(rawMode, enabled)
    } else if (enabled) {
        ChatNativeApiClient.NotificationMode.ALL
    } else {
        ChatNativeApiClient.NotificationMode.MUTED
    }
    return@withContext ChatNativeApiClient.RoomChatNotificationSettingsResult(
        ok = true,
        roomId = json.optLong("room_id", roomId),
        roomChatId = json.optLong("room_chat_id", roomChatId),
        notificationsEnabled = notificationMode != ChatNativeApiClient.NotificationMode.MUTED,
        mode = notificationMode,
    )
}
