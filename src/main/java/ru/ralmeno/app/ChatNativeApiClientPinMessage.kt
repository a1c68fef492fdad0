/*
 * Pins or unpins a message in a room with a form POST. It checks the ids, issues a token bound to
 * the owner, URL-encodes the body and turns the JSON reply into a PinMessageResult.
 */
package ru.ralmeno.app

import java.net.URLEncoder

internal suspend fun pinMessageBlock(
        roomId: Long,
        roomChatId: Long,
        pinned: Boolean,
        messageId: Long,
        expectedOwnerAppUserId: Long
    ): ChatNativeApiClient.PinMessageResult {
        if (roomId <= 0L) return ChatNativeApiClient.PinMessageResult(ok = false, error = "bad_room_id")
        if (roomChatId < 0L) return ChatNativeApiClient.PinMessageResult(ok = false, error = "bad_room_chat_id")
        // The message id must be positive only when pinning; an unpin with messageId 0 passes.
        if (pinned && messageId <= 0L) return ChatNativeApiClient.PinMessageResult(ok = false, error = "bad_message_id")

        val tokenResult = ChatNativeApiClient.issueCurrentChatToken(
            expectedOwnerAppUserId = expectedOwnerAppUserId
        )
        if (!tokenResult.ok || tokenResult.token.isBlank()) {
            return ChatNativeApiClient.PinMessageResult(ok = false, error = tokenResult.error.ifBlank { "chat_token_error" })
        }

        // Unpinning always sends message_id 0 and pinned 0. Each pair is UTF-8 form-encoded and
        // joined with &: room 5, chat 0, pin of message 42 gives
        // room_id=5&room_chat_id=0&message_id=42&pinned=1.
        val formBody = listOf(
            "room_id" to roomId.toString(),
            "room_chat_id" to roomChatId.toString(),
            "message_id" to if (pinned) messageId.toString() else "0",
            "pinned" to if (pinned) "1" else "0"
        ).joinToString("&") { (key, value) ->
            "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
        }

        val httpResult = ChatNativeApiClient.postJson(
            "https://chat.app.example/api/mobile/chat/pin.php",
            tokenResult,
            formBody
        )
        if (!httpResult.ok) return ChatNativeApiClient.PinMessageResult(ok = false, error = httpResult.error)

        val json = httpResult.json ?: return ChatNativeApiClient.PinMessageResult(ok = false, error = "invalid_json")
        // Only "ok": true counts as success here; unlike the media fetch, a status field is not
        // consulted.
        if (!json.optBoolean("ok", false)) {
            return ChatNativeApiClient.PinMessageResult(ok = false, error = json.optString("error", "server_error"))
        }
        // If the server omits message_id, the result reports the pinned id, or 0 after an unpin.
        return ChatNativeApiClient.PinMessageResult(
            ok = true,
            roomId = json.optLong("room_id", roomId),
            roomChatId = json.optLong("room_chat_id", roomChatId),
            messageId = json.optLong("message_id", if (pinned) messageId else 0L)
        )
    }
