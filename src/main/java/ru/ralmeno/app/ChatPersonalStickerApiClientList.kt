/*
 * Fetches the user's personal sticker packs with a GET and turns the JSON into upload limits and a
 * list of packs with their items. Transport and server errors are reported to
 * ChatAccessRevocationBoundary with the owner id captured before the request. A reply that arrives
 * after the signed-in user changed is dropped. Missing fields fall back to defaults, and entries
 * that are not objects are skipped, so one malformed entry does not fail the whole list.
 */
package ru.ralmeno.app

internal suspend fun ChatPersonalStickerApiClient.listBody(): ChatPersonalStickerApiClient.ListResult {
    val ownerAppUserId = ApiClient.cachedUser()?.id ?: 0L
    if (ownerAppUserId <= 0L) {
        return ChatPersonalStickerApiClient.ListResult(false, error = "auth_required")
    }
    val token = ChatNativeApiClient.currentChatToken().trim()
    if (token.isBlank()) {
        return ChatPersonalStickerApiClient.ListResult(false, error = "auth_required")
    }

    val response = executeJson(
        "https://chat.app-host.example/api/mobile/chat/personal_sticker_packs.php",
        "GET",
        token,
        null
    )

    if (!response.ok) {
        // Transport errors are reported with the owner id, while the invalid_json case below
        // returns without a report.
        ChatAccessRevocationBoundary.report(ownerAppUserId, response.error)
        return ChatPersonalStickerApiClient.ListResult(false, error = response.error)
    }

    val json = response.json
        ?: return ChatPersonalStickerApiClient.ListResult(false, error = "invalid_json")

    if (!json.optBoolean("ok", false)) {
        // A blank or absent error string becomes server_error, so {"ok":false,"error":"  "} yields
        // server_error.
        val error = json.optString("error", "server_error").trim().ifBlank { "server_error" }
        ChatAccessRevocationBoundary.report(ownerAppUserId, error)
        return ChatPersonalStickerApiClient.ListResult(false, error = error)
    }

    // Discard the result if the signed-in user changed while the request was running.
    if (ApiClient.cachedUser()?.id != ownerAppUserId) {
        return ChatPersonalStickerApiClient.ListResult(false, error = "owner_changed")
    }

    // If limits is absent, each field takes its fallback: 10 packs, 50 per pack, 500 per user, 12
    // files per request, and 2097152 bytes (2 MiB) per file.
    val limitsJson = json.optJSONObject("limits")
    val limits = ChatPersonalStickerLimits(
        maxPacks = limitsJson?.optInt("max_packs", 10) ?: 10,
        maxPerPack = limitsJson?.optInt("max_per_pack", 50) ?: 50,
        maxPerUser = limitsJson?.optInt("max_per_user", 500) ?: 500,
        maxFilesPerRequest = limitsJson?.optInt("max_files_per_request", 12) ?: 12,
        maxFileBytes = limitsJson?.optLong("max_file_bytes", 2L * 1024L * 1024L) ?: (2L * 1024L * 1024L)
    )

    val packsArray = json.optJSONArray("packs")
    val packs = mutableListOf<ChatPersonalStickerPack>()

    if (packsArray != null) {
        for (index in 0 until packsArray.length()) {
            val packJson = packsArray.optJSONObject(index) ?: continue
            val itemsArray = packJson.optJSONArray("items")
            val items = mutableListOf<ChatPersonalStickerItem>()

            if (itemsArray != null) {
                for (i in 0 until itemsArray.length()) {
                    val itemJson = itemsArray.optJSONObject(i) ?: continue
                    // For each item, id tries media_library_id, then id, then 0. packId falls back
                    // to the enclosing pack's id, and url tries file_url, then url. sortOrder
                    // defaults to the array index, so a third item without sort_order gets 2.
                    items.add(
                        ChatPersonalStickerItem(
                            id = itemJson.optLong("media_library_id", itemJson.optLong("id", 0L)),
                            packId = itemJson.optLong("pack_id", packJson.optLong("id", 0L)),
                            url = itemJson.optString("file_url", itemJson.optString("url", "")),
                            path = itemJson.optString("path", ""),
                            mimeType = itemJson.optString("mime_type", "image/png"),
                            fileSize = itemJson.optLong("file_size", 0L),
                            width = itemJson.optInt("width", 0),
                            height = itemJson.optInt("height", 0),
                            sortOrder = itemJson.optInt("sort_order", i)
                        )
                    )
                }
            }

            // stickerCount takes stickers_count from the server and counts parsed items only when
            // that key is missing, so it can differ from items.size. A pack without a name gets a
            // fixed default name.
            packs.add(
                ChatPersonalStickerPack(
                    id = packJson.optLong("id", 0L),
                    name = packJson.optString("name", "Мой пак"),
                    sortOrder = packJson.optInt("sort_order", index),
                    items = items,
                    stickerCount = packJson.optInt("stickers_count", items.size)
                )
            )
        }
    }

    // Packs stay in server order, and nothing here sorts them by sortOrder.
    return ChatPersonalStickerApiClient.ListResult(true, packs, limits)
}
