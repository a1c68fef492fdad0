/*
 * Loads messages for a room chat on the IO dispatcher, either before beforeId or around aroundId.
 * A capability sequence number is taken first and later passed to rememberChatUserId with the
 * reply. The ids are validated, a token is issued, and the URL is built and fetched through
 * getJson; any failure returns early with ok false and an error code. Messages and the pinned
 * message are parsed by parseMessages and parsePinnedMessage.
 */
package ru.ralmeno.app

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal suspend fun ChatNativeApiClient.fetchMessages(
    roomId: Long,
    roomChatId: Long,
    beforeId: Long?,
    aroundId: Long?
): ChatNativeApiClient.MessagesResult = withContext(Dispatchers.IO) {
    if (roomId <= 0L) return@withContext ChatNativeApiClient.MessagesResult(false, error = "bad_room_id")
    if (roomChatId < 0L) return@withContext ChatNativeApiClient.MessagesResult(false, error = "bad_room_chat_id")

    // This is taken before the token is issued and before the request is sent, and it is handed to
    // rememberChatUserId only when the reply succeeds.
    val messagesRequestCapabilitySequence = nextChatAdminCapabilityRequestSequence()

    val tokenResult = issueCurrentChatToken(true)
    if (!tokenResult.ok || tokenResult.token.isBlank()) {
        return@withContext ChatNativeApiClient.MessagesResult(
            false,
            error = tokenResult.error.ifBlank { "chat_token_error" }
        )
    }

    val encodedRoomId = URLEncoder.encode(roomId.toString(), "UTF-8")
    val encodedRoomChatId = URLEncoder.encode(roomChatId.toString(), "UTF-8")

    // aroundId takes precedence: before_id is sent only when beforeId is positive and aroundId is
    // null or not positive. So beforeId=50 with aroundId=10 sends only around_id=10, while
    // beforeId=50 with aroundId=0 sends only before_id=50.
    val beforePart = if (beforeId != null && beforeId > 0L && (aroundId == null || aroundId <= 0L)) {
        "&before_id=" + URLEncoder.encode(beforeId.toString(), "UTF-8")
    } else {
        ""
    }

    val aroundPart = if (aroundId != null && aroundId > 0L) {
        "&around_id=" + URLEncoder.encode(aroundId.toString(), "UTF-8")
    } else {
        ""
    }

    val url =
        "https://chat.service.example/api/mobile/chat/messages.php" +
            "?room_id=$encodedRoomId&room_chat_id=$encodedRoomChatId$beforePart$aroundPart"

    // When neither id is positive, both parts are empty and only room_id and room_chat_id are
    // sent.
    val result = getJson(url, tokenResult)

    if (!result.ok) {
        return@withContext ChatNativeApiClient.MessagesResult(false, error = result.error)
    }

    val json = result.json ?: return@withContext ChatNativeApiClient.MessagesResult(false, error = "invalid_json")

    if (!json.optBoolean("ok", false)) {
        return@withContext ChatNativeApiClient.MessagesResult(
            false,
            error = json.optString("error", "server_error")
        )
    }

    rememberChatUserId(tokenResult.ownerAppUserId, json, messagesRequestCapabilitySequence)

    ChatNativeApiClient.MessagesResult(
        ok = true,
        roomId = json.optLong("room_id", roomId),
        roomChatId = json.optLong("room_chat_id", roomChatId),
        messages = parseMessages(json.optJSONArray("messages") ?: JSONArray()),
        hasMoreOlder = json.optBoolean("has_more_older", false),
        pinnedMessage = parsePinnedMessage(json.optJSONObject("pinned_message"))
    )
}
