/*
 * Sends a presence heartbeat for a room and checks that the server's reply matches what was sent.
 * When the online-users bridge asks for it, the code also parses the chat-layer user list and
 * publishes a snapshot to that bridge. Owner identity is checked before the request and again
 * after it returns, so a reply for a switched or signed-out user is dropped as "owner_changed".
 * Reply checks run in a fixed order: ok flag, contract version, echoed room id, then echoed layer
 * flag. Any failure there returns a non-ok Result without publishing. Once users were requested,
 * each later path publishes exactly one snapshot, which is empty and carries an error code when
 * the user data is unusable.
 */
package ru.ralmeno.app

import org.json.JSONArray

object ChatPresenceApiClient {
    data class Result(
        val ok: Boolean,
        val error: String = "",
        val chatLayerUsers: List<ChatLayerOnlineUser>? = null,
        val chatLayerUsersTruncated: Boolean = false,
        val onlineWindowSeconds: Int = 0
    )

    /**
     * chatLayerVisible defaults to true only for positive room ids, so roomId 0 sends "0" unless
     * the caller overrides it.
     */
    suspend fun heartbeat(
        expectedOwnerAppUserId: Long,
        roomId: Long,
        chatLayerVisible: Boolean = roomId > 0L
    ): Result {
        if (!isCurrentOwner(expectedOwnerAppUserId)) return Result(false, "owner_changed")
        val includeChatLayerUsers =
            ChatOnlineUsersPresenceBridge.shouldInclude(expectedOwnerAppUserId)
        val body = ChatNativeApiClient.mobileChatPostJsonForOwner(
            expectedOwnerAppUserId,
            "presence.php",
            *buildList(3) {
                // Negative ids are sent as 0, and the echo check below compares against the same
                // clamped value, so roomId -5 expects room_id 0 back.
                add("room_id" to roomId.coerceAtLeast(0L).toString())
                add("chat_layer_visible" to (if (chatLayerVisible) "1" else "0"))
                if (includeChatLayerUsers) add("include_chat_layer_users" to "1")
            }.toTypedArray()
        )
        // The signed-in user may have changed while the request was in flight.
        if (!isCurrentOwner(expectedOwnerAppUserId)) return Result(false, "owner_changed")
        if (!body.optBoolean("ok", false)) {
            val code = body.optString("error", "server_error").trim().ifBlank { "server_error" }
            return Result(false, code)
        }
        if (body.optInt("presence_contract_version", 0) != 1) {
            return Result(false, "unsupported_contract")
        }
        if (body.optLong("room_id", -1L) != roomId.coerceAtLeast(0L)) {
            return Result(false, "target_mismatch")
        }
        if (body.optBoolean("chat_layer_visible", false) != chatLayerVisible) {
            return Result(false, "layer_mismatch")
        }
        /**
         * Without the include flag, users are neither parsed nor published, and the Result carries
         * no list.
         */
        if (!includeChatLayerUsers) return Result(true)
        val usersError = body.optString("chat_layer_users_error", "").trim()
        if (body.optInt("chat_layer_users_contract_version", 0) != 1) {
            ChatOnlineUsersPresenceBridge.publish(
                ChatOnlineUsersPresenceBridge.Snapshot(
                    expectedOwnerAppUserId,
                    emptyList(),
                    false,
                    0,
                    usersError.ifBlank { "unsupported_chat_layer_users_contract" }
                )
            )
            // An unsupported user contract still counts as a successful heartbeat; only the
            // published snapshot carries the error.
            return Result(true)
        }
        if (usersError.isNotBlank()) {
            ChatOnlineUsersPresenceBridge.publish(
                ChatOnlineUsersPresenceBridge.Snapshot(
                    expectedOwnerAppUserId,
                    emptyList(),
                    false,
                    body.optInt("online_window_seconds", 0),
                    usersError
                )
            )
            return Result(
                ok = true,
                onlineWindowSeconds = body.optInt("online_window_seconds", 0)
            )
        }
        val users = parseChatLayerUsers(body.optJSONArray("chat_layer_users"))
            ?: run {
                ChatOnlineUsersPresenceBridge.publish(
                    ChatOnlineUsersPresenceBridge.Snapshot(
                        expectedOwnerAppUserId,
                        emptyList(),
                        false,
                        body.optInt("online_window_seconds", 0),
                        "invalid_chat_layer_users_contract"
                    )
                )
                // Presence itself succeeded, so ok stays true while the error code tells the
                // caller that the user list was rejected.
                return Result(true, "invalid_chat_layer_users_contract")
            }
        val truncated = body.optBoolean("chat_layer_users_truncated", false)
        /**
         * A negative window from the server becomes 0 in both the snapshot and the Result.
         */
        val onlineWindowSeconds = body.optInt("online_window_seconds", 0).coerceAtLeast(0)
        ChatOnlineUsersPresenceBridge.publish(
            ChatOnlineUsersPresenceBridge.Snapshot(
                expectedOwnerAppUserId,
                users,
                truncated,
                onlineWindowSeconds
            )
        )
        return Result(
            ok = true,
            chatLayerUsers = users,
            chatLayerUsersTruncated = truncated,
            onlineWindowSeconds = onlineWindowSeconds
        )
    }

    // Returns null when any entry is malformed or duplicated.
    private fun parseChatLayerUsers(array: JSONArray?): List<ChatLayerOnlineUser>? {
        // A missing or non-array field yields an empty list rather than null, so it publishes an
        // empty snapshot with no error.
        if (array == null) return emptyList()
        val out = ArrayList<ChatLayerOnlineUser>(array.length())
        val seen = HashSet<Long>()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: return null
            val id = item.optLong("id", 0L)
            val username = item.optString("username", "").trim()
            // seen.add returns false for a repeated id, so one duplicate rejects the whole list,
            // for example ids [3, 3].
            if (id <= 0L || username.isBlank() || !seen.add(id)) return null
            out.add(
                ChatLayerOnlineUser(
                    id,
                    username,
                    item.optString("avatar_url", "").trim(),
                    item.optBoolean("is_chat_admin", false)
                )
            )
        }
        return out
    }

    /**
     * Requires a positive id, a stored token and a cached user whose id matches; a null cached
     * user never matches.
     */
    private fun isCurrentOwner(ownerAppUserId: Long): Boolean =
        ownerAppUserId > 0L && ApiClient.hasToken() && ApiClient.cachedUser()?.id == ownerAppUserId
}
