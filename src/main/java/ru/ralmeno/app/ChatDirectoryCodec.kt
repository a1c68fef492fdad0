/*
 * Converts lists of rooms, and of one room's chats, to JSON array strings and back. Encoding and
 * decoding filter the same way: only entries with positive ids are kept, the first entry for each
 * id wins, and negative counts and message ids become 0. Decoding fills any missing field with an
 * empty, zero or false default. Any failure while decoding returns null instead of throwing.
 */
package ru.ralmeno.app

import org.json.JSONArray
import org.json.JSONObject

object ChatDirectoryCodec {
    /**
     * Rooms with ids 5, 5 and 0 produce a single entry, the first room with id 5; an unreadCount
     * of -3 is written as 0.
     */
    fun encodeRooms(rooms: List<ChatNativeApiClient.Room>): String {
        val result = JSONArray()
        rooms
            .filter { it.id > 0L }
            .distinctBy { it.id }
            .forEach { room ->
                result.put(
                    JSONObject()
                        .put("id", room.id)
                        .put("title", room.title)
                        .put("meta", room.meta)
                        .put("room_type", room.roomType)
                        .put("unread_count", room.unreadCount.coerceAtLeast(0))
                        .put("avatar_url", room.avatarUrl)
                        .put("last_message_id", room.lastMessageId.coerceAtLeast(0L))
                        .put("last_read_message_id", room.lastReadMessageId.coerceAtLeast(0L))
                        .put("first_unread_message_id", room.firstUnreadMessageId.coerceAtLeast(0L))
                        .put("is_secret", room.isSecret)
                        .put("is_temporary", room.isTemporary),
                )
            }
        return result.toString()
    }

    /**
     * A null result means the payload could not be read. This lets a caller tell a broken cache
     * apart from an empty room list.
     */
    fun decodeRooms(raw: String): List<ChatNativeApiClient.Room>? {
        return try {
            val array = JSONArray(raw)
            val result = ArrayList<ChatNativeApiClient.Room>(array.length())
            val seen = HashSet<Long>()
            for (index in 0 until array.length()) {
                // Elements that are not JSON objects are skipped, so one bad element does not fail
                // the whole decode.
                val item = array.optJSONObject(index) ?: continue
                val id = item.optLong("id", 0L)
                // seen.add returns false for a repeated id, so the first occurrence is kept, the
                // same as distinctBy in encodeRooms.
                if (id <= 0L || !seen.add(id)) continue
                result.add(
                    ChatNativeApiClient.Room(
                        id = id,
                        title = item.optString("title", ""),
                        meta = item.optString("meta", ""),
                        roomType = item.optString("room_type", ""),
                        unreadCount = item.optInt("unread_count", 0).coerceAtLeast(0),
                        avatarUrl = item.optString("avatar_url", ""),
                        lastMessageId = item.optLong("last_message_id", 0L).coerceAtLeast(0L),
                        lastReadMessageId = item.optLong("last_read_message_id", 0L).coerceAtLeast(0L),
                        firstUnreadMessageId = item.optLong("first_unread_message_id", 0L).coerceAtLeast(0L),
                        isSecret = item.optBoolean("is_secret", false),
                        isTemporary = item.optBoolean("is_temporary", false),
                    ),
                )
            }
            result
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Chats whose roomId is not the given roomId are dropped, so each payload holds the chats of
     * one room only.
     */
    fun encodeRoomChats(
        roomId: Long,
        chats: List<ChatNativeApiClient.RoomChat>,
    ): String {
        val result = JSONArray()
        chats
            .filter { it.id > 0L && it.roomId == roomId }
            .distinctBy { it.id }
            .forEach { chat ->
                result.put(
                    JSONObject()
                        .put("id", chat.id)
                        .put("room_id", chat.roomId)
                        .put("title", chat.title)
                        .put("description", chat.description)
                        .put("slug", chat.slug)
                        .put("is_default", chat.isDefault)
                        .put("unread_count", chat.unreadCount.coerceAtLeast(0))
                        .put("last_read_message_id", chat.lastReadMessageId.coerceAtLeast(0L))
                        .put("first_unread_message_id", chat.firstUnreadMessageId.coerceAtLeast(0L)),
                )
            }
        return result.toString()
    }

    fun decodeRoomChats(roomId: Long, raw: String): List<ChatNativeApiClient.RoomChat>? {
        return try {
            // A non-positive roomId returns an empty list rather than null, because no stored chat
            // could match it. The return leaves the function from inside the try block.
            if (roomId <= 0L) return emptyList()
            val array = JSONArray(raw)
            val result = ArrayList<ChatNativeApiClient.RoomChat>(array.length())
            val seen = HashSet<Long>()
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val id = item.optLong("id", 0L)
                val itemRoomId = item.optLong("room_id", 0L)
                // A missing room_id reads as 0 and never equals a valid roomId, so such entries
                // are dropped along with repeated or non-positive ids.
                if (id <= 0L || itemRoomId != roomId || !seen.add(id)) continue
                result.add(
                    ChatNativeApiClient.RoomChat(
                        id = id,
                        roomId = itemRoomId,
                        title = item.optString("title", ""),
                        description = item.optString("description", ""),
                        slug = item.optString("slug", ""),
                        isDefault = item.optBoolean("is_default", false),
                        unreadCount = item.optInt("unread_count", 0).coerceAtLeast(0),
                        lastReadMessageId = item.optLong("last_read_message_id", 0L).coerceAtLeast(0L),
                        firstUnreadMessageId = item.optLong("first_unread_message_id", 0L).coerceAtLeast(0L),
                    ),
                )
            }
            result
        } catch (_: Throwable) {
            null
        }
    }
}
