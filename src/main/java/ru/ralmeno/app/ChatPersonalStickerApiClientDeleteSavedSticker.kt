/*
 * Removes a saved sticker through an action=delete POST and returns only a Boolean, with no
 * cached-user check.
 */
package ru.ralmeno.app

internal suspend fun ChatPersonalStickerApiClient.deleteSavedStickerBody(mediaLibraryId: Long): Boolean {
    if (mediaLibraryId <= 0L) return false
    val token = ChatNativeApiClient.currentChatToken().trim()
    if (token.isBlank()) return false
    val body = "action=delete&media_library_id=$mediaLibraryId".toByteArray(Charsets.UTF_8)
    val response = executeJson(
        "https://chat.app-host.example/api/mobile/chat/saved_stickers.php",
        "POST",
        token,
        body
    )
    // Success needs both a transport-level ok and an ok field equal to true in the JSON, so a null
    // JSON body counts as failure.
    return response.ok && response.json?.optBoolean("ok", false) == true
}
