/*
 * Loads the chats of one room by GET, using a reusable read-only chat token. After the reply's ok
 * flag is checked, it passes the reply to rememberChatUserId, then builds a RoomChatsResult.
 */
package ru.ralmeno.app

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import ru.ralmeno.app.ChatNativeApiClient.RoomChatsResult

internal suspend fun ChatNativeApiClient.fetchRoomChats(roomId: Long): RoomChatsResult = withContext(Dispatchers.IO) {
    if (roomId <= 0L) {
        return@withContext RoomChatsResult(false, error = "bad_room_id")
    }

    // No expected owner is passed here, unlike the vote call; the owner id comes back on the token
    // result instead.
    val tokenResult = issueCurrentChatToken(allowReadOnlyBurstReuse = true)
    if (!tokenResult.ok || tokenResult.token.isBlank()) {
        return@withContext RoomChatsResult(
            ok = false,
            error = tokenResult.error.ifBlank { "chat_token_error" }
        )
    }

    // Only positive ids reach this line, and digits are left unchanged, so 17 becomes room_id=17.
    val encodedRoomId = URLEncoder.encode(roomId.toString(), "UTF-8")
    val result =
        getJson("https://chat.backend.example/api/mobile/chat/room_chats.php?room_id=$encodedRoomId", tokenResult)
    if (!result.ok) {
        return@withContext RoomChatsResult(false, error = result.error)
    }

    val json = result.json ?: return@withContext RoomChatsResult(false, error = "invalid_json")
    if (!json.optBoolean("ok", false)) {
        return@withContext RoomChatsResult(false, error = json.optString("error", "server_error"))
    }

    // This runs only after the reply's ok check has passed.
    rememberChatUserId(tokenResult.ownerAppUserId, json)

    // A room_id from the reply overrides the requested id, which is used only if that key is
    // missing or not numeric. A missing chats array parses as an empty list.
    RoomChatsResult(
        ok = true,
        roomId = json.optLong("room_id", roomId),
        chats = parseRoomChats(json.optJSONArray("chats") ?: JSONArray())
    )
}
