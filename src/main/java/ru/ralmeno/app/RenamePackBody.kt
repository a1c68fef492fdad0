/*
 * Renames a personal sticker pack by sending a URL-encoded form POST with the chat token. The
 * reply goes to handleSimpleResponse along with the app user id captured before the call.
 */
package ru.ralmeno.app

import java.net.URLEncoder
import ru.ralmeno.app.ChatPersonalStickerApiClient.SimpleResult

/**
 * Rename pack.
 */
internal suspend fun ChatPersonalStickerApiClient.renamePackBody(packId: Long, name: String): SimpleResult {
    // The owner id is read before the request. With no cached user it falls back to 0, which
    // returns auth_required without any network call.
    val ownerAppUserId = ApiClient.cachedUser()?.id ?: 0L
    if (ownerAppUserId <= 0L) return SimpleResult(false, "auth_required")
    val token = ChatNativeApiClient.currentChatToken().trim()
    if (token.isBlank()) return SimpleResult(false, "auth_required")
    val body = buildString {
        append("pack_id=").append(packId)
        append("&name=")
        // The name is trimmed, then URL-encoded in UTF-8, so "  Cats & Dogs " is sent as
        // Cats+%26+Dogs.
        append(URLEncoder.encode(name.trim(), Charsets.UTF_8.name()))
    }.toByteArray(Charsets.UTF_8)
    val response = executeJson(
        endpoint = "https://chat.app.example/api/mobile/chat/personal_sticker_pack_update.php",
        method = "POST",
        token = token,
        bodyBytes = body,
    )
    return handleSimpleResponse(ownerAppUserId, response)
}
