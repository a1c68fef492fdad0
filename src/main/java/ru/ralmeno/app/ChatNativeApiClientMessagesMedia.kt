/*
 * Loads one page of a room's media gallery. It checks the ids, gets a chat token that may reuse a
 * recent read-only one, and GETs the URL from buildMessagesMediaUrl. The JSON reply becomes a
 * ChatMediaGalleryResult. Each failure path shown returns ok = false with an error code, and
 * success fills counts, items and has_more.
 */
package ru.ralmeno.app

import org.json.JSONArray

internal suspend fun fetchMessagesMedia(
        roomId: Long,
        roomChatId: Long,
        category: String,
        beforeId: Long?,
        limit: Int
    ): ChatNativeApiClient.ChatMediaGalleryResult {
        // roomId must be positive, but roomChatId 0 is accepted; only negative chat ids are
        // rejected.
        if (roomId <= 0L) return ChatNativeApiClient.ChatMediaGalleryResult(ok = false, error = "bad_room_id")
        if (roomChatId < 0L) return ChatNativeApiClient.ChatMediaGalleryResult(ok = false, error = "bad_room_chat_id")

        val tokenResult = ChatNativeApiClient.issueCurrentChatToken(allowReadOnlyBurstReuse = true)
        // A token result that says ok but has a blank token also counts as failure; a blank error
        // falls back to chat_token_error.
        if (!tokenResult.ok || tokenResult.token.isBlank()) {
            return ChatNativeApiClient.ChatMediaGalleryResult(ok = false, error = tokenResult.error.ifBlank { "chat_token_error" })
        }

        val requestUrl = ChatNativeApiClient.buildMessagesMediaUrl(roomId, roomChatId, category, beforeId, limit)

        val httpResult = ChatNativeApiClient.getJson(requestUrl, tokenResult)
        if (!httpResult.ok) {
            return ChatNativeApiClient.ChatMediaGalleryResult(ok = false, error = httpResult.error)
        }

        val json = httpResult.json ?: return ChatNativeApiClient.ChatMediaGalleryResult(ok = false, error = "invalid_json")
        // The server may signal success as "ok": true or as status "ok" in any case, so
        // {"status":"OK"} passes.
        if (!(json.optBoolean("ok", false) || json.optString("status").equals("ok", ignoreCase = true))) {
            return ChatNativeApiClient.ChatMediaGalleryResult(ok = false, error = json.optString("error", "server_error"))
        }
        // Called only after the server reply is confirmed as success.
        ChatNativeApiClient.rememberChatUserId(tokenResult.ownerAppUserId, json)

        val countsJson = json.optJSONObject("counts")
        // A missing counts object, or a missing key inside it, gives 0 for that category.
        val counts = ChatNativeApiClient.ChatMediaGalleryCounts(
            photos = countsJson?.optInt("photos", 0) ?: 0,
            audio = countsJson?.optInt("audio", 0) ?: 0,
            files = countsJson?.optInt("files", 0) ?: 0,
            links = countsJson?.optInt("links", 0) ?: 0
        )
        // A missing items array is parsed as empty, so a success with no items is still ok.
        val itemsArray = json.optJSONArray("items") ?: JSONArray()
        val items = ChatNativeApiClient.parseMediaGalleryItems(itemsArray, category)
        // Room ids and category echo the server's values and fall back to the requested ones when
        // omitted.
        return ChatNativeApiClient.ChatMediaGalleryResult(
            ok = true,
            roomId = json.optLong("room_id", roomId),
            roomChatId = json.optLong("room_chat_id", roomChatId),
            category = json.optString("category", category),
            counts = counts,
            items = items,
            hasMore = json.optBoolean("has_more", false)
        )
    }
