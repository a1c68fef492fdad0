/*
 * Registers a push token with the chat server for a specific owner and returns that owner's chat
 * user id. The token is trimmed and checked, and a chat token is issued for the expected owner.
 * The device fields are then posted as a form. The reply must report success and a positive user
 * id.
 */
package ru.ralmeno.app

internal suspend fun registerFcmTokenWork(
    fcmToken: String,
    expectedOwnerAppUserId: Long,
    platform: String,
    installId: String,
    registrationId: String,
    revokeSecret: String,
    appVersion: String,
    deviceName: String,
    soundEnabled: Boolean
): ChatNativeApiClient.FcmTokenResult {
    val token = fcmToken.trim()

    // A token that is empty or only whitespace is rejected before any token is issued or any
    // request is made.
    if (token.isBlank()) {
        return ChatNativeApiClient.FcmTokenResult(
            ok = false,
            error = "bad_fcm_token"
        )
    }

    // The token is issued for the owner the caller names, not for whoever is the current user.
    val tokenResult = ChatNativeApiClient.issueCurrentChatToken(
        expectedOwnerAppUserId = expectedOwnerAppUserId
    )
    if (!tokenResult.ok || tokenResult.token.isBlank()) {
        return ChatNativeApiClient.FcmTokenResult(
            ok = false,
            error = tokenResult.error.ifBlank {
                "chat_token_error"
            }
        )
    }

    // Every field is trimmed and other blank fields are sent as empty strings. A blank platform
    // becomes "android", and the sound setting is sent as "1" or "0".
    val body = ChatNativeApiClient.formBody(
        "fcm_token" to token,
        "platform" to platform.trim().ifBlank {
            "android"
        },
        "install_id" to installId.trim(),
        "registration_id" to registrationId.trim(),
        "revoke_secret" to revokeSecret.trim(),
        "app_version" to appVersion.trim(),
        "device_name" to deviceName.trim(),
        "sound_enabled" to if (soundEnabled) {
            "1"
        } else {
            "0"
        }
    )

    val result = ChatNativeApiClient.postJson(
        url = "https://chat.app.example/api/mobile/chat/fcm_register.php",
        result = tokenResult,
        body = body
    )

    if (!result.ok) {
        return ChatNativeApiClient.FcmTokenResult(
            ok = false,
            error = result.error
        )
    }

    val json = result.json
        ?: return ChatNativeApiClient.FcmTokenResult(
            ok = false,
            error = "invalid_json"
        )

    if (!json.optBoolean("ok", false)) {
        return ChatNativeApiClient.FcmTokenResult(
            ok = false,
            error = json.optString("error", "server_error")
        )
    }

    // This runs before the user id check, so the id is recorded even when the reply then fails
    // with "invalid_owner_contract".
    ChatNativeApiClient.rememberChatUserId(
        expectedOwnerAppUserId = tokenResult.ownerAppUserId,
        json = json
    )

    // "current_user_id" is preferred over "user_id", and a missing value becomes 0, which is
    // rejected just below.
    val serverUserId = json.optLong(
        "current_user_id",
        json.optLong("user_id", 0L)
    )

    if (serverUserId <= 0L) {
        return ChatNativeApiClient.FcmTokenResult(
            ok = false,
            error = "invalid_owner_contract"
        )
    }

    return ChatNativeApiClient.FcmTokenResult(
        ok = true,
        chatUserId = serverUserId
    )
}
