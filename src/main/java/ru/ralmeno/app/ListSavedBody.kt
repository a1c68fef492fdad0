package ru.ralmeno.app

import ru.ralmeno.app.ChatPersonalStickerApiClient.ListSavedResult

/**
 * Список «Мои стикеры» пользователя.
 *
 * Владелец фиксируется до сети и после ответа сверяется: mismatch → fail closed. Ошибки
 * передаются в ChatAccessRevocationBoundary; список dedupe по id.
 */
internal suspend fun ChatPersonalStickerApiClient.listSavedBody(): ListSavedResult {
    // The owner is captured before the request so the reply can be matched to it afterwards; 0
    // means no user is signed in.
    val ownerAppUserId = ApiClient.cachedUser()?.id ?: 0L
    if (ownerAppUserId <= 0L) return ListSavedResult(false, error = "auth_required")
    val token = ChatNativeApiClient.currentChatToken().trim()
    if (token.isBlank()) return ListSavedResult(false, error = "auth_required")

    val url = "https://chat.app.example/api/mobile/chat/saved_stickers.php"
    val response = executeJson(url, "GET", token, null)
    if (!response.ok) {
        ru.ralmeno.app.ChatAccessRevocationBoundary.report(ownerAppUserId, response.error)
        return ListSavedResult(false, error = response.error)
    }
    val json = response.json ?: return ListSavedResult(false, error = "invalid_json")
    if (!json.optBoolean("ok", false)) {
        val errorCode = json.optString("error", "server_error").trim().ifBlank { "server_error" }
        // Revocation до owner check.
        ru.ralmeno.app.ChatAccessRevocationBoundary.report(ownerAppUserId, errorCode)
        return ListSavedResult(false, error = errorCode)
    }
    // После sign-out / владельца сменился во время сети — чужой snapshot не используем.
    val currentOwner = ApiClient.cachedUser()?.id
    if (currentOwner == null || currentOwner != ownerAppUserId) {
        return ListSavedResult(false, error = "owner_changed")
    }
    // A missing items array counts as a successful empty list.
    val array = json.optJSONArray("items") ?: return ListSavedResult(true, emptyList())
    val out = ArrayList<ChatStickerLibraryItem>(array.length())
    for (index in 0 until array.length()) {
        val item = array.optJSONObject(index) ?: continue
        parseStickerItem(item)?.let(out::add)
    }
    // distinctBy keeps the first item for each repeated id.
    return ListSavedResult(true, out.distinctBy { it.id })
}
