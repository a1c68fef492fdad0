/*
 * Loads the pinned messages of one chat room and returns them as a PinnedMessagesResult. It checks
 * the two ids, issues a chat token, then sends a GET that carries that token. It reads the JSON
 * reply into pinned messages plus a separate list of ordinary messages. Every early exit returns
 * ok = false with an error string and does not go on to later steps.
 */
package ru.ralmeno.app

import java.net.URLEncoder
import org.json.JSONArray

internal suspend fun fetchPinnedMessages(
    roomId: Long,
    roomChatId: Long
): ChatNativeApiClient.PinnedMessagesResult {
    // roomId must be positive, but roomChatId is checked below with < 0, so a roomChatId of 0
    // passes while -1 returns bad_room_chat_id.
    if (roomId <= 0L) {
        return ChatNativeApiClient.PinnedMessagesResult(
            ok = false,
            error = "bad_room_id"
        )
    }

    if (roomChatId < 0L) {
        return ChatNativeApiClient.PinnedMessagesResult(
            ok = false,
            error = "bad_room_chat_id"
        )
    }

    val tokenResult = ChatNativeApiClient.issueCurrentChatToken(true)
    // A blank token counts as failure even when ok is true, and a blank error string falls back to
    // "chat_token_error".
    if (!tokenResult.ok || tokenResult.token.isBlank()) {
        return ChatNativeApiClient.PinnedMessagesResult(
            ok = false,
            error = tokenResult.error.ifBlank {
                "chat_token_error"
            }
        )
    }

    // Both ids are longs, so encoding leaves their digits unchanged, for example
    // room_id=42&room_chat_id=0.
    val url = "https://chat.app.example/api/mobile/chat/pinned_messages.php" +
        "?room_id=${URLEncoder.encode(roomId.toString(), "UTF-8")}" +
        "&room_chat_id=${URLEncoder.encode(roomChatId.toString(), "UTF-8")}"

    val result = ChatNativeApiClient.getJson(
        url = url,
        tokenResult = tokenResult
    )

    if (!result.ok) {
        return ChatNativeApiClient.PinnedMessagesResult(
            ok = false,
            error = result.error
        )
    }

    val json = result.json
        ?: return ChatNativeApiClient.PinnedMessagesResult(
            ok = false,
            error = "invalid_json"
        )

    // A reply with no "ok" key counts as failure, and a missing "error" becomes "server_error".
    if (!json.optBoolean("ok", false)) {
        return ChatNativeApiClient.PinnedMessagesResult(
            ok = false,
            error = json.optString("error", "server_error")
        )
    }

    // This runs only after the server has confirmed success, and it uses the owner that the token
    // was issued for.
    ChatNativeApiClient.rememberChatUserId(
        expectedOwnerAppUserId = tokenResult.ownerAppUserId,
        json = json
    )

    val fallbackArray = json.optJSONArray("messages") ?: JSONArray()
    // "pinned_messages" takes precedence over "items". If neither key holds an array, the loop
    // below runs zero times.
    val pinnedArray = json.optJSONArray("pinned_messages")
        ?: json.optJSONArray("items")
        ?: JSONArray()

    val pinnedMessages = mutableListOf<ChatNativeApiClient.PinnedMessage>()

    for (index in 0 until pinnedArray.length()) {
        // Entries for which parsePinnedMessage returns null are skipped, so the list can be
        // shorter than the array.
        ChatNativeApiClient.parsePinnedMessage(pinnedArray.optJSONObject(index))?.let { message ->
            pinnedMessages.add(message)
        }
    }

    // The "messages" array is parsed whether or not any pinned messages were found, and it is
    // returned alongside them.
    val fallbackMessages = ChatNativeApiClient.parseMessages(fallbackArray)

    // Older responses carry a single pinned message instead of a list
    if (pinnedMessages.isEmpty()) {
        ChatNativeApiClient.parsePinnedMessage(
            json.optJSONObject("pinned_message")
        )?.let { message ->
            pinnedMessages.add(message)
        }
    }

    // Ids sent back by the server override the requested ones, and the request values are used
    // only when a key is absent.
    return ChatNativeApiClient.PinnedMessagesResult(
        ok = true,
        roomId = json.optLong("room_id", roomId),
        roomChatId = json.optLong("room_chat_id", roomChatId),
        pinnedMessages = pinnedMessages,
        messages = fallbackMessages
    )
}
