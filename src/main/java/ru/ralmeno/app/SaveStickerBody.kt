/*
 * Saves a media library sticker to the user's saved set by posting action=save and turns the reply
 * into a SaveStickerResult. A bad id or a missing token returns before any request. Transport
 * failures pass the response error through. A JSON reply with ok false is also checked for the
 * exclusive case.
 */
package ru.ralmeno.app

/**
 * Сохранить стикер в избранное.
 */
internal suspend fun ChatPersonalStickerApiClient.saveStickerBody(
    mediaLibraryId: Long,
): ChatPersonalStickerApiClient.SaveStickerResult {
    // Ids of zero or below are rejected locally with bad_media_id.
    if (mediaLibraryId <= 0L) {
        return ChatPersonalStickerApiClient.SaveStickerResult(ok = false, error = "bad_media_id")
    }
    val token = ChatNativeApiClient.currentChatToken().trim()
    if (token.isBlank()) {
        return ChatPersonalStickerApiClient.SaveStickerResult(ok = false, error = "auth_required")
    }
    val body = buildString {
        append("action=").append("save")
        append("&media_library_id=").append(mediaLibraryId)
    }.toByteArray(Charsets.UTF_8)
    val url = "https://chat.app.example/api/mobile/chat/saved_stickers.php"
    val response = executeJson(url, "POST", token, body)
    if (!response.ok) {
        return ChatPersonalStickerApiClient.SaveStickerResult(ok = false, error = response.error)
    }
    val json = response.json ?: return ChatPersonalStickerApiClient.SaveStickerResult(ok = false, error = "invalid_json")
    if (!json.optBoolean("ok", false)) {
        // Either signal alone is enough: error exclusive_personal_sticker with no exclusive field
        // still gives true.
        val exclusive = json.optBoolean("exclusive", false)
            || json.optString("error") == "exclusive_personal_sticker"
        return ChatPersonalStickerApiClient.SaveStickerResult(
            ok = false,
            exclusive = exclusive,
            error = json.optString("error", "server_error"),
            message = json.optString("message", ""),
        )
    }
    return ChatPersonalStickerApiClient.SaveStickerResult(
        ok = true,
        saved = json.optBoolean("saved", true),
        message = json.optString("message", ""),
    )
}
