/*
 * Searches the messages in a room, or in a chat within it. Ids are checked first. A blank query
 * then returns an empty success without touching the network. Otherwise the call goes through
 * token, GET, reply checks and rememberChatUserId, and returns parsed messages with a has_more
 * flag.
 */
package ru.ralmeno.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import ru.ralmeno.app.ChatNativeApiClient.SearchMessagesResult

internal suspend fun ChatNativeApiClient.fetchSearchMessages(
    query: String,
    roomId: Long,
    roomChatId: Long,
    limit: Int,
): SearchMessagesResult = withContext(Dispatchers.IO) {
    // The trimmed query is used for the blank check, the URL and the returned result.
    val normalizedQuery = query.trim()
    if (roomId <= 0L) {
        return@withContext SearchMessagesResult(
            ok = false,
            error = "bad_room_id",
        )
    }

    // Zero is allowed for roomChatId, and only negative values fail. roomId must be positive.
    if (roomChatId < 0L) {
        return@withContext SearchMessagesResult(
            ok = false,
            error = "bad_room_chat_id",
        )
    }

    // Because the id checks come first, "   " with valid ids gives ok with no messages, while the
    // same query with roomId 0 still fails with bad_room_id.
    if (normalizedQuery.isBlank()) {
        return@withContext SearchMessagesResult(
            ok = true,
            roomId = roomId,
            roomChatId = roomChatId,
            query = normalizedQuery,
        )
    }

    val tokenResult = issueCurrentChatToken(allowReadOnlyBurstReuse = true)
    if (!tokenResult.ok || tokenResult.token.isBlank()) {
        return@withContext SearchMessagesResult(
            ok = false,
            error = tokenResult.error.ifBlank { "chat_token_error" },
        )
    }

    // limit is passed through to buildMessagesSearchUrl without any check here.
    val result = getJson(
        buildMessagesSearchUrl(roomId = roomId, roomChatId = roomChatId, query = normalizedQuery, limit = limit),
        tokenResult,
    )
    if (!result.ok) {
        return@withContext SearchMessagesResult(false, error = result.error)
    }

    val json = result.json ?: return@withContext SearchMessagesResult(false, error = "invalid_json")
    if (!json.optBoolean("ok", false)) {
        return@withContext SearchMessagesResult(false, error = json.optString("error", "server_error"))
    }

    rememberChatUserId(tokenResult.ownerAppUserId, json)

    // The reply's room ids override the requested ones. Messages are read from "messages", then
    // from "items", and default to empty. has_more defaults to false. The echoed query is the
    // local trimmed one.
    SearchMessagesResult(
        ok = true,
        roomId = json.optLong("room_id", roomId),
        roomChatId = json.optLong("room_chat_id", roomChatId),
        query = normalizedQuery,
        messages = parseMessages(json.optJSONArray("messages") ?: json.optJSONArray("items") ?: JSONArray()),
        hasMore = json.optBoolean("has_more", false),
    )
}
