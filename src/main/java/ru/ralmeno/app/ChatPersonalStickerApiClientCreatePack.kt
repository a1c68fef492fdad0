/*
 * Creates a personal sticker pack by POSTing a form-encoded name, then lets handleSimpleResponse
 * interpret the reply for the owner id captured before the request.
 */
package ru.ralmeno.app

import java.net.URLEncoder

internal suspend fun ChatPersonalStickerApiClient.createPackBody(name: String): ChatPersonalStickerApiClient.SimpleResult {
    val ownerAppUserId = ApiClient.cachedUser()?.id ?: 0L
    // No cached user maps to id 0, so that case also fails here as auth_required.
    if (ownerAppUserId <= 0L) return ChatPersonalStickerApiClient.SimpleResult(false, "auth_required")
    val token = ChatNativeApiClient.currentChatToken().trim()
    if (token.isBlank()) return ChatPersonalStickerApiClient.SimpleResult(false, "auth_required")
    // The trimmed name is URL-encoded so characters such as & or = cannot break the form field.
    val body = "name=${URLEncoder.encode(name.trim(), Charsets.UTF_8.name())}"
        .toByteArray(Charsets.UTF_8)
    val response = executeJson(
        "https://chat.app-host.example/api/mobile/chat/personal_sticker_pack_create.php",
        "POST",
        token,
        body
    )
    return handleSimpleResponse(ownerAppUserId, response)
}
