/*
 * Fetches the room list with a read-only chat token. A capability sequence number taken at the
 * start goes to rememberChatUserId along with the reply's JSON, and then the rooms are parsed into
 * a RoomsResult.
 */
package ru.ralmeno.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import ru.ralmeno.app.ChatNativeApiClient.RoomsResult

internal suspend fun ChatNativeApiClient.fetchRooms(): RoomsResult = withContext(Dispatchers.IO) {
    // This is taken before the token and network calls, so its value marks the start of this
    // request, not the arrival of the reply.
    val capabilityRequestSequence = nextChatAdminCapabilityRequestSequence()
    val tokenResult = issueCurrentChatToken(allowReadOnlyBurstReuse = true)
    if (!tokenResult.ok || tokenResult.token.isBlank()) {
        return@withContext RoomsResult(
            ok = false,
            error = tokenResult.error.ifBlank { "chat_token_error" },
        )
    }

    val result = getJson("https://chat.backend.example/api/mobile/chat/rooms.php", tokenResult)
    if (!result.ok) {
        return@withContext RoomsResult(false, error = result.error)
    }

    val json = result.json ?: return@withContext RoomsResult(false, error = "invalid_json")
    if (!json.optBoolean("ok", false)) {
        return@withContext RoomsResult(false, error = json.optString("error", "server_error"))
    }

    // Of the fetch calls here, only this one passes the capability sequence.
    rememberChatUserId(
        expectedOwnerAppUserId = tokenResult.ownerAppUserId,
        json = json,
        capabilityRequestSequence = capabilityRequestSequence,
    )

    // A reply with no rooms array gives an empty list, not an error.
    RoomsResult(
        ok = true,
        rooms = parseRooms(json.optJSONArray("rooms") ?: JSONArray()),
    )
}
