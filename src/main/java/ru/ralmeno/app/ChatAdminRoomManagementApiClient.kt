/*
 * Wraps the admin room-management endpoint: it reads a snapshot of rooms with their chats and
 * members, searches users, and sends changes such as creating or deleting rooms and chats and
 * editing membership. Every call first rejects a non-positive owner id with owner_changed and then
 * goes through ChatNativeApiClient. A reply is accepted only when ok is true, contract_version is
 * 1 and validIdentity passes. Reads are parsed all-or-nothing, so one bad entry turns the whole
 * reply into an invalid-contract error. Changes share post, which sends the action name first and
 * checks that the server echoes it back.
 */
package ru.ralmeno.app

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** Admin management for rooms, chats, icons and membership. */
object ChatAdminRoomManagementApiClient {
    /**
     * All reads and writes go to this one script: reads pick their behaviour with the mode query
     * parameter and writes with the action form field.
     */
    private const val ENDPOINT = "admin_room_management.php"

    data class Member(
        val userId: Long,
        val username: String,
        val email: String,
        val avatarUrl: String,
        val role: String
    )

    data class RoomChat(
        val id: Long,
        val roomId: Long,
        val slug: String,
        val title: String,
        val description: String,
        val isDefault: Boolean,
        val isActive: Boolean,
        val sortOrder: Int
    )

    data class Room(
        val id: Long,
        val slug: String,
        val title: String,
        val description: String,
        val iconUrl: String,
        val isSecret: Boolean,
        val isActive: Boolean,
        val sortOrder: Int,
        val chats: List<RoomChat>,
        val members: List<Member>
    )

    data class UserCandidate(
        val userId: Long,
        val username: String,
        val email: String,
        val avatarUrl: String,
        val isChatAdmin: Boolean
    )

    /**
     * On failure, error holds either a server code or a local one such as owner_changed or
     * invalid_snapshot_contract, plus any server message; on success, error stays empty and the
     * list holds the parsed entries.
     */
    data class SnapshotResult(val ok: Boolean, val rooms: List<Room> = emptyList(), val error: String = "", val message: String = "")
    data class SearchUsersResult(val ok: Boolean, val users: List<UserCandidate> = emptyList(), val error: String = "", val message: String = "")
    /**
     * Ids default to 0 when the reply leaves them out. iconUrl is null when icon_url is absent or
     * JSON null, so null means the reply said nothing about the icon, which is not the same as an
     * empty string.
     */
    data class ActionResult(
        val ok: Boolean,
        val action: String = "",
        val roomId: Long = 0L,
        val roomChatId: Long = 0L,
        val userId: Long = 0L,
        val changed: Boolean = false,
        val iconUrl: String? = null,
        val error: String = "",
        val message: String = ""
    )

    /**
     * Uses the plain GET helper, not the owner-bound one, so the owner is tied to the reply only
     * through validIdentity.
     */
    internal suspend fun snapshot(ownerAppUserId: Long): SnapshotResult {
        if (ownerAppUserId <= 0L) return SnapshotResult(false, error = "owner_changed")
        val root = ChatNativeApiClient.mobileChatJson("$ENDPOINT?mode=snapshot")
        if (!root.optBoolean("ok", false)) return SnapshotResult(false, error = root.error(), message = root.message())
        if (!root.validIdentity(ownerAppUserId) || root.optInt("contract_version", 0) != 1) {
            return SnapshotResult(false, error = "invalid_snapshot_contract")
        }
        // A missing rooms array counts as empty and gives ok with no rooms, but if parseRooms
        // returns null the whole snapshot fails.
        return parseRooms(root.optJSONArray("rooms") ?: JSONArray())?.let { SnapshotResult(true, it) }
            ?: SnapshotResult(false, error = "invalid_snapshot_contract")
    }

    internal suspend fun searchUsers(ownerAppUserId: Long, query: String): SearchUsersResult {
        if (ownerAppUserId <= 0L) return SearchUsersResult(false, error = "owner_changed")
        // Whitespace is trimmed before encoding, so a query of "  ann " is sent as q=ann; the
        // server is asked for at most 30 users.
        val encoded = URLEncoder.encode(query.trim(), "UTF-8")
        val root = ChatNativeApiClient.mobileChatJson("$ENDPOINT?mode=search_users&q=$encoded&limit=30")
        if (!root.optBoolean("ok", false)) return SearchUsersResult(false, error = root.error(), message = root.message())
        if (!root.validIdentity(ownerAppUserId) || root.optInt("contract_version", 0) != 1) {
            return SearchUsersResult(false, error = "invalid_search_contract")
        }
        return parseUsers(root.optJSONArray("users") ?: JSONArray())?.let { SearchUsersResult(true, it) }
            ?: SearchUsersResult(false, error = "invalid_search_contract")
    }

    /**
     * Booleans are sent as the form strings 1 and 0. Like the other changes, this returns the
     * ActionResult from post, whose roomId is the id the server reports.
     */
    internal suspend fun createRoom(
        ownerAppUserId: Long,
        title: String,
        slug: String,
        description: String,
        isSecret: Boolean
    ) = post(ownerAppUserId, "create_room", arrayOf(
        "title" to title,
        "slug" to slug,
        "description" to description,
        "is_secret" to if (isSecret) "1" else "0"
    ))

    internal suspend fun removeRoomIcon(ownerAppUserId: Long, roomId: Long) =
        post(ownerAppUserId, "remove_room_icon", arrayOf("room_id" to roomId.toString()))

    internal suspend fun setRoomSecret(ownerAppUserId: Long, roomId: Long, isSecret: Boolean) =
        post(ownerAppUserId, "set_room_secret", arrayOf("room_id" to roomId.toString(), "is_secret" to if (isSecret) "1" else "0"))

    internal suspend fun deleteRoom(ownerAppUserId: Long, roomId: Long) =
        post(ownerAppUserId, "delete_room", arrayOf("room_id" to roomId.toString()))

    internal suspend fun createChat(ownerAppUserId: Long, roomId: Long, title: String, slug: String, description: String) =
        post(ownerAppUserId, "create_chat", arrayOf(
            "room_id" to roomId.toString(),
            "title" to title,
            "slug" to slug,
            "description" to description
        ))

    internal suspend fun deleteChat(ownerAppUserId: Long, roomChatId: Long) =
        post(ownerAppUserId, "delete_chat", arrayOf("room_chat_id" to roomChatId.toString()))

    /**
     * Any role other than exactly moderator, for example Moderator or admin, is sent as member.
     */
    internal suspend fun addMember(ownerAppUserId: Long, roomId: Long, userId: Long, role: String) =
        post(ownerAppUserId, "add_member", arrayOf(
            "room_id" to roomId.toString(),
            "user_id" to userId.toString(),
            "role" to if (role == "moderator") "moderator" else "member"
        ))

    internal suspend fun removeMember(ownerAppUserId: Long, roomId: Long, userId: Long) =
        post(ownerAppUserId, "remove_member", arrayOf("room_id" to roomId.toString(), "user_id" to userId.toString()))

    /**
     * Shared path for every change: the form always starts with action, followed by the caller's
     * fields in their given order.
     */
    private suspend fun post(ownerAppUserId: Long, action: String, fields: Array<Pair<String, String>>): ActionResult {
        if (ownerAppUserId <= 0L) return ActionResult(false, action, error = "owner_changed")
        val root = ChatNativeApiClient.mobileChatPostJsonForOwner(
            ownerAppUserId,
            ENDPOINT,
            *(arrayOf("action" to action) + fields)
        )
        if (!root.optBoolean("ok", false)) return ActionResult(false, action, error = root.error(), message = root.message())
        // The echoed action must match the one sent, so a reply meant for another request is
        // rejected even when ok is true.
        if (root.optInt("contract_version", 0) != 1 ||
            root.optString("action", "").trim() != action ||
            !root.validIdentity(ownerAppUserId)
        ) return ActionResult(false, action, error = "invalid_action_contract")
        // changed defaults to true when the server leaves it out, so only an explicit false
        // reports that nothing was changed.
        return ActionResult(
            true,
            action,
            root.optLong("room_id", 0L),
            root.optLong("room_chat_id", 0L),
            root.optLong("user_id", 0L),
            root.optBoolean("changed", true),
            if (root.has("icon_url") && !root.isNull("icon_url")) root.optString("icon_url", "").trim() else null
        )
    }

    /**
     * Returns null rather than a partial list: one non-object entry, non-positive id, blank title
     * or repeated id rejects the whole array.
     */
    private fun parseRooms(array: JSONArray): List<Room>? {
        val result = ArrayList<Room>(array.length())
        val ids = HashSet<Long>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: return null
            val id = item.optLong("id", 0L)
            val title = item.optString("title", "").trim()
            // ids.add returns false for an id already seen, so rooms with ids 5, 7, 5 fail on the
            // third entry.
            if (id <= 0L || title.isBlank() || !ids.add(id)) return null
            // Missing chats or members arrays count as empty, but an invalid chat or member fails
            // the room around it and so the whole snapshot.
            val chats = parseChats(item.optJSONArray("chats") ?: JSONArray(), id) ?: return null
            val members = parseMembers(item.optJSONArray("members") ?: JSONArray()) ?: return null
            result += Room(
                id,
                item.optString("slug", "").trim(),
                title,
                item.optString("description", "").trim(),
                item.optString("icon_url", "").trim(),
                item.optBoolean("is_secret", false),
                item.optBoolean("is_active", true),
                item.optInt("sort_order", 0),
                chats,
                members
            )
        }
        return result
    }

    private fun parseChats(array: JSONArray, roomId: Long): List<RoomChat>? {
        val result = ArrayList<RoomChat>(array.length())
        val ids = HashSet<Long>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: return null
            val id = item.optLong("id", 0L)
            val title = item.optString("title", "").trim()
            // Each chat must name its parent room, so a chat with room_id 3 listed inside room 4
            // makes the room invalid.
            if (id <= 0L || item.optLong("room_id", 0L) != roomId || title.isBlank() || !ids.add(id)) return null
            result += RoomChat(id, roomId, item.optString("slug", "").trim(), title, item.optString("description", "").trim(), item.optBoolean("is_default", false), item.optBoolean("is_active", true), item.optInt("sort_order", 0))
        }
        return result
    }

    private fun parseMembers(array: JSONArray): List<Member>? {
        val result = ArrayList<Member>(array.length())
        val ids = HashSet<Long>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: return null
            val id = item.optLong("user_id", 0L)
            val username = item.optString("username", "").trim()
            if (id <= 0L || username.isBlank() || !ids.add(id)) return null
            // The role is normalized to moderator or member, and a missing role reads as member.
            result += Member(id, username, item.optString("email", "").trim(), item.optString("avatar_url", "").trim(), if (item.optString("role", "member").trim() == "moderator") "moderator" else "member")
        }
        return result
    }

    /**
     * Follows the same all-or-nothing rules as parseMembers: each entry needs a positive, unique
     * user_id and a non-blank username.
     */
    private fun parseUsers(array: JSONArray): List<UserCandidate>? {
        val result = ArrayList<UserCandidate>(array.length())
        val ids = HashSet<Long>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: return null
            val id = item.optLong("user_id", 0L)
            val username = item.optString("username", "").trim()
            if (id <= 0L || username.isBlank() || !ids.add(id)) return null
            result += UserCandidate(id, username, item.optString("email", "").trim(), item.optString("avatar_url", "").trim(), item.optBoolean("is_chat_admin", false))
        }
        return result
    }

    /**
     * Passes only when the reply has a positive current_user_id, grants can_manage_messages, and
     * that id equals the one ChatNativeApiClient has cached for this owner. This ties each reply
     * to the owner account the caller expected.
     */
    internal fun JSONObject.validIdentity(ownerAppUserId: Long): Boolean =
        optLong("current_user_id", 0L) > 0L &&
            optBoolean("can_manage_messages", false) &&
            ChatNativeApiClient.cachedChatUserId(ownerAppUserId) == optLong("current_user_id", 0L)

    /**
     * A reply with no error field is reported as server_error.
     */
    private fun JSONObject.error(): String = optString("error", "server_error").trim()
    private fun JSONObject.message(): String = optString("message", "").trim()
}
