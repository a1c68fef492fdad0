package ru.ralmeno.app

import ru.ralmeno.app.ChatNativeApiClient.FcmTokenResult

/**
 * Removes this install's push registration while its owner is still signed in:
 * POST fcm_unregister.php with the chat bearer token and form field fcm_token; the server
 * answers {ok: true}. Blocking; ChatNativeApiClient.unregisterFcmToken moves it onto IO.
 */
internal fun unregisterFcmTokenWork(
    fcmToken: String,
    expectedOwnerAppUserId: Long,
): FcmTokenResult {
    val token = fcmToken.trim()
    if (token.isBlank()) return FcmTokenResult(false, error = "bad_fcm_token")
    val ownerGuard = ChatNativeApiClient.captureOwnerGuard(expectedOwnerAppUserId)
        ?: return FcmTokenResult(false, error = "owner_changed")
    val tokenResult = ChatNativeApiClient.issueChatToken(appToken = ownerGuard.appToken)
    if (!tokenResult.ok || tokenResult.token.isNullOrBlank()) {
        return FcmTokenResult(false, error = tokenResult.error.ifBlank { "chat_token_error" })
    }
    if (!ownerGuard.isCurrent()) return FcmTokenResult(false, error = "owner_changed")
    val result = ChatNativeApiClient.postJson(
        "https://chat.app.example/api/mobile/chat/fcm_unregister.php",
        tokenResult.token,
        ChatNativeApiClient.formBody("fcm_token" to token),
        ownerGuard,
    )
    if (!result.ok) return FcmTokenResult(false, error = result.error)
    val json = result.json ?: return FcmTokenResult(false, error = "invalid_json")
    if (!json.optBoolean("ok", false)) return FcmTokenResult(false, error = json.optString("error", "server_error"))
    return FcmTokenResult(ok = true)
}
