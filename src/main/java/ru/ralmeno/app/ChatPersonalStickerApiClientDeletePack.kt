/*
 * Deletes a personal sticker pack by POSTing its id, with the same user and token checks and the
 * same handleSimpleResponse handling as pack creation.
 */
package ru.ralmeno.app

internal suspend fun ChatPersonalStickerApiClient.deletePackBody(packId: Long): ChatPersonalStickerApiClient.SimpleResult {
    val ownerAppUserId = ApiClient.cachedUser()?.id ?: 0L
    if (ownerAppUserId <= 0L) return ChatPersonalStickerApiClient.SimpleResult(false, "auth_required")
    val token = ChatNativeApiClient.currentChatToken().trim()
    if (token.isBlank()) return ChatPersonalStickerApiClient.SimpleResult(false, "auth_required")
    // A Long needs no URL encoding, so it goes into the form body as is.
    val body = "pack_id=$packId".toByteArray(Charsets.UTF_8)
    val response = executeJson(
        "https://chat.app-host.example/api/mobile/chat/personal_sticker_pack_delete.php",
        "POST",
        token,
        body
    )
    return handleSimpleResponse(ownerAppUserId, response)
}
