/*
 * Deletes a direct chat room for one owner by posting the room id to the server and turning the
 * JSON reply into a Result. Local id checks run first, then the server's ok flag, then the
 * confirmation fields. Only a reply that passes all three yields ok = true.
 */
package ru.ralmeno.app

import org.json.JSONObject

object ChatDirectRoomDeleteApiClient {
    data class Result(
        val ok: Boolean,
        val roomId: Long = 0L,
        val error: String = "",
        val message: String = ""
    )

    internal suspend fun delete(ownerAppUserId: Long, roomId: Long): Result {
        if (ownerAppUserId <= 0L) {
            // A non-positive owner id is rejected before any request is sent.
            return Result(ok = false, error = "owner_changed")
        }
        if (roomId <= 0L) {
            return Result(ok = false, error = "bad_room_id")
        }
        val json = ChatNativeApiClient.mobileChatPostJsonForOwner(
            expectedOwnerAppUserId = ownerAppUserId,
            path = "delete_direct_room.php",
            fields = *arrayOf(
                "room_id" to roomId.toString()
            )
        )
        /**
         * A failed reply without an error text reports "server_error". Both texts are trimmed.
         */
        if (!json.optBoolean("ok", false)) {
            return Result(
                ok = false,
                roomId = roomId,
                error = json.optString("error", "server_error").trim(),
                message = json.optString("message", "").trim()
            )
        }
        // The server must confirm the deletion for the same owner and room under contract version 1.
        if (
            json.optInt("contract_version", 0) != 1 ||
            json.optLong("owner_app_user_id", 0L) != ownerAppUserId ||
            json.optLong("room_id", 0L) != roomId ||
            !json.optBoolean("deleted", false)
        ) {
            // An ok reply whose confirmation fields disagree is still a failure, with an empty
            // message.
            return Result(
                ok = false,
                roomId = roomId,
                error = "invalid_delete_contract"
            )
        }
        return Result(
            ok = true,
            roomId = roomId
        )
    }
}
