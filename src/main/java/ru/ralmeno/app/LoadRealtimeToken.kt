/*
 * Gets realtime credentials for the current chat owner and checks them strictly before returning
 * them. It issues a chat token, sends a GET, and then checks that the app user has not changed
 * during the request. Only after that does it record the chat user id and confirm that the cached
 * id matches the reply. Every field must then pass format and consistency checks, otherwise ok =
 * false is returned with an error code.
 */
package ru.ralmeno.app

internal suspend fun loadRealtimeToken(): ChatNativeApiClient.RealtimeTokenResult {
    val tokenResult = ChatNativeApiClient.issueCurrentChatToken(true)

    if (!tokenResult.ok || tokenResult.token.isBlank()) {
        return ChatNativeApiClient.RealtimeTokenResult(
            ok = false,
            error = tokenResult.error.ifBlank {
                "chat_token_error"
            }
        )
    }

    val result = ChatNativeApiClient.getJson(
        url = "https://chat.app.example/api/mobile/chat/realtime_token.php",
        tokenResult = tokenResult
    )

    if (!result.ok) {
        return ChatNativeApiClient.RealtimeTokenResult(
            ok = false,
            error = result.error
        )
    }

    val json = result.json
        ?: return ChatNativeApiClient.RealtimeTokenResult(
            ok = false,
            error = "invalid_json"
        )

    if (!json.optBoolean("ok", false)) {
        return ChatNativeApiClient.RealtimeTokenResult(
            ok = false,
            error = json.optString("error", "server_error")
        )
    }

    // "current_user_id" is preferred and "user_id" is the fallback. If both are absent the value
    // is 0, which fails the validation below.
    val chatUserId = json.optLong(
        "current_user_id",
        json.optLong("user_id", 0L)
    )

    val currentUser = ApiClient.cachedUser()
    // If the app user logged out (null) or switched during the request, the method stops with
    // "owner_changed" before rememberChatUserId can store anything.
    if (currentUser == null || currentUser.id != tokenResult.ownerAppUserId) {
        return ChatNativeApiClient.RealtimeTokenResult(
            ok = false,
            error = "owner_changed"
        )
    }

    ChatNativeApiClient.rememberChatUserId(
        expectedOwnerAppUserId = tokenResult.ownerAppUserId,
        json = json
    )

    // After the id is recorded, the cached chat id for this owner must equal the id from this
    // reply, otherwise "owner_changed" is returned.
    if (
        ChatNativeApiClient.cachedChatUserId(tokenResult.ownerAppUserId) != chatUserId
    ) {
        return ChatNativeApiClient.RealtimeTokenResult(
            ok = false,
            error = "owner_changed"
        )
    }

    val issuedAtEpoch = ChatNativeApiClient.strictPositiveLong(json, "issued_at_epoch")
    val expiresAtEpoch = ChatNativeApiClient.strictPositiveLong(json, "expires_at_epoch")
    val ttlSeconds = ChatNativeApiClient.strictPositiveLong(json, "ttl_seconds")
    // "ws_token" is preferred over "token", and surrounding whitespace is trimmed before the hex
    // check.
    val wsToken = json.optString(
        "ws_token",
        json.optString("token", "")
    ).trim()
    val roomAuthVersion = json.optInt("room_auth_version", 0)
    val authorizedRoomIds = ChatNativeApiClient.strictPositiveLongList(
        json,
        "authorized_room_ids",
        512
    )
    val roomAuthToken = json.optString("room_auth_token", "").trim()
    val roomAuthExpiresAtEpoch = ChatNativeApiClient.strictPositiveLong(json, "room_auth_expires_at_epoch")

    // A null list is rejected here, before the token checks run.
    if (
        authorizedRoomIds == null
    ) {
        return ChatNativeApiClient.RealtimeTokenResult(
            ok = false,
            error = "invalid_authorized_rooms"
        )
    }

    // Both tokens must be 64-char lowercase hex and share the same expiry
    if (
        chatUserId <= 0L ||
        !Regex("^[a-f0-9]{64}$").matches(wsToken) ||
        issuedAtEpoch <= 0L ||
        expiresAtEpoch <= issuedAtEpoch ||
        ttlSeconds <= 0L ||
        expiresAtEpoch - issuedAtEpoch != ttlSeconds ||
        roomAuthVersion != 1 ||
        !Regex("^[a-f0-9]{64}$").matches(roomAuthToken) ||
        roomAuthExpiresAtEpoch != expiresAtEpoch
    ) {
        // Worked example: with issued 1000 and expires 4600, ttl must be exactly 3600 and the room
        // auth expiry must be 4600. A ttl of 3599, or a room auth version other than 1, returns
        // "invalid_realtime_token".
        return ChatNativeApiClient.RealtimeTokenResult(
            ok = false,
            error = "invalid_realtime_token"
        )
    }

    // Every value returned here has already passed the checks above, and ownerAppUserId is the
    // owner the token was issued for.
    return ChatNativeApiClient.RealtimeTokenResult(
        ok = true,
        ownerAppUserId = tokenResult.ownerAppUserId,
        userId = chatUserId,
        token = wsToken,
        issuedAtEpoch = issuedAtEpoch,
        expiresAtEpoch = expiresAtEpoch,
        ttlSeconds = ttlSeconds,
        roomAuthVersion = roomAuthVersion,
        authorizedRoomIds = authorizedRoomIds,
        roomAuthToken = roomAuthToken,
        roomAuthExpiresAtEpoch = roomAuthExpiresAtEpoch
    )
}
