/*
 * Flips whether a media library sticker is in the user's saved set. It posts action=toggle to the
 * same endpoint the save and list calls use, and reports the state the server returns. Local
 * checks on the id and token return before any request is made.
 */
package ru.ralmeno.app

/**
 * Toggle «Мои стикеры».
 */
internal suspend fun ChatPersonalStickerApiClient.toggleSavedStickerBody(
    mediaLibraryId: Long,
): ChatPersonalStickerApiClient.ToggleResult {
    // Ids of zero or below fail with bad_media_id before the token is read.
    if (mediaLibraryId <= 0L) {
        return ChatPersonalStickerApiClient.ToggleResult(ok = false, error = "bad_media_id")
    }
    val token = ChatNativeApiClient.currentChatToken().trim()
    if (token.isBlank()) {
        return ChatPersonalStickerApiClient.ToggleResult(ok = false, error = "auth_required")
    }
    val body = buildString {
        append("action=").append("toggle")
        append("&media_library_id=").append(mediaLibraryId)
    }.toByteArray(Charsets.UTF_8)
    val url = "https://chat.app.example/api/mobile/chat/saved_stickers.php"
    val response = executeJson(url, "POST", token, body)
    if (!response.ok) {
        return ChatPersonalStickerApiClient.ToggleResult(ok = false, error = response.error)
    }
    val json = response.json ?: return ChatPersonalStickerApiClient.ToggleResult(ok = false, error = "invalid_json")
    if (!json.optBoolean("ok", false)) {
        // Only the error code is kept here, with server_error used when the field is absent.
        return ChatPersonalStickerApiClient.ToggleResult(ok = false, error = json.optString("error", "server_error"))
    }
    // A successful reply without a saved field reads as not saved, the opposite default from
    // saveStickerBody.
    return ChatPersonalStickerApiClient.ToggleResult(
        ok = true,
        saved = json.optBoolean("saved", false),
    )
}
