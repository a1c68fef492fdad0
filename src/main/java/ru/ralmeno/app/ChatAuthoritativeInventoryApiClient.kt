/*
 * Fetches the room list, and the chats of one room, from the mobile chat backend, and turns the
 * JSON into typed inventories only when every field meets a strict contract. Both fetch methods
 * capture the cached user id and auth token first. They re-check both before the request, after
 * it, and after a successful parse, and return "owner_changed" if either moved. The parsers reject
 * any missing field, wrong JSON type, other version, incomplete flag, non-positive id or duplicate
 * id with one contract error, and pass server error strings through. Strict accessors return null
 * instead of coercing values.
 */
package ru.ralmeno.app

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own; the only state the fetch methods depend on is the user and token read
 * from ApiClient at each check.
 */
object ChatAuthoritativeInventoryApiClient {
    /**
     * A response with any other inventory_version is rejected, not adapted.
     */
    private const val INVENTORY_VERSION = 1
    /**
     * One code covers every contract violation, so callers can tell it apart from errors the
     * server names itself.
     */
    private const val ERROR_INVALID_CONTRACT = "invalid_authoritative_inventory_contract"
    private const val ROOM_TYPE_GROUP = "group"
    private const val ROOM_TYPE_DIRECT = "direct"

    sealed class RoomsResult {
        data class Success(val inventory: RoomsInventory) : RoomsResult()
        data class Failure(val error: String) : RoomsResult()
    }

    sealed class RoomChatsResult {
        data class Success(val inventory: RoomChatsInventory) : RoomChatsResult()
        data class Failure(val error: String) : RoomChatsResult()
    }

    /**
     * ownerAppUserId is the id the caller expected, not a field read from the response, while
     * chatUserId comes from current_user_id.
     */
    data class RoomsInventory(
        val ownerAppUserId: Long,
        val chatUserId: Long,
        val inventoryVersion: Int,
        val roomsComplete: Boolean,
        val rooms: List<RoomInventoryItem>,
    )

    data class RoomInventoryItem(
        val roomId: Long,
        val roomType: String,
    )

    data class RoomChatsInventory(
        val ownerAppUserId: Long,
        val chatUserId: Long,
        val inventoryVersion: Int,
        val chatsComplete: Boolean,
        val roomId: Long,
        val chats: List<RoomChatInventoryItem>,
    )

    /**
     * The parser drops inactive entries, so successful results only hold items with isActive true.
     */
    data class RoomChatInventoryItem(
        val roomChatId: Long,
        val roomId: Long,
        val isDefault: Boolean,
        val isActive: Boolean,
    )

    suspend fun fetchRooms(expectedOwnerAppUserId: Long): RoomsResult {
        if (expectedOwnerAppUserId <= 0L) return RoomsResult.Failure("bad_owner")
        /**
         * No cached user maps to 0, which can never equal an expected id, since ids of 0 or below
         * were rejected above.
         */
        val ownerAtStart = ApiClient.cachedUser()?.id ?: 0L
        val tokenAtStart = ApiClient.currentAuthToken()
        if (ownerAtStart != expectedOwnerAppUserId || tokenAtStart.isBlank()) {
            return RoomsResult.Failure("owner_changed")
        }
        if (!isSameOwnerAndToken(expectedOwnerAppUserId, tokenAtStart)) {
            return RoomsResult.Failure("owner_changed")
        }
        /**
         * This call suspends, so the user or token may change before it returns.
         */
        val json = ChatNativeApiClient.mobileChatJson("rooms.php")
        // The account may have switched while the request was running.
        if (!isSameOwnerAndToken(expectedOwnerAppUserId, tokenAtStart)) {
            return RoomsResult.Failure("owner_changed")
        }
        val parsed = parseRoomsResponse(expectedOwnerAppUserId, json)
        /**
         * Only a success is re-checked; a failure keeps its own error string.
         */
        if (parsed is RoomsResult.Success && !isSameOwnerAndToken(expectedOwnerAppUserId, tokenAtStart)) {
            return RoomsResult.Failure("owner_changed")
        }
        return parsed
    }

    suspend fun fetchRoomChats(expectedOwnerAppUserId: Long, roomId: Long): RoomChatsResult {
        if (expectedOwnerAppUserId <= 0L) return RoomChatsResult.Failure("bad_owner")
        // The room id is validated before any request, so a bad id costs no network call.
        if (roomId <= 0L) return RoomChatsResult.Failure("bad_room_id")
        val ownerAtStart = ApiClient.cachedUser()?.id ?: 0L
        val tokenAtStart = ApiClient.currentAuthToken()
        if (ownerAtStart != expectedOwnerAppUserId || tokenAtStart.isBlank()) {
            return RoomChatsResult.Failure("owner_changed")
        }
        if (!isSameOwnerAndToken(expectedOwnerAppUserId, tokenAtStart)) {
            return RoomChatsResult.Failure("owner_changed")
        }
        val json = ChatNativeApiClient.mobileChatJson("room_chats.php?room_id=${encoded(roomId)}")
        // The account may have switched while the request was running.
        if (!isSameOwnerAndToken(expectedOwnerAppUserId, tokenAtStart)) {
            return RoomChatsResult.Failure("owner_changed")
        }
        val parsed = parseRoomChatsResponse(expectedOwnerAppUserId, roomId, json)
        if (parsed is RoomChatsResult.Success && !isSameOwnerAndToken(expectedOwnerAppUserId, tokenAtStart)) {
            return RoomChatsResult.Failure("owner_changed")
        }
        return parsed
    }

    internal fun parseRoomsResponse(
        expectedOwnerAppUserId: Long,
        json: JSONObject,
    ): RoomsResult {
        return try {
            if (expectedOwnerAppUserId <= 0L) return invalidRooms()
            // ok must be a real JSON boolean; the string "true" gives null and thus a contract
            // error.
            val ok = json.strictBoolean("ok") ?: return invalidRooms()
            if (!ok) {
                // The server's error text is returned unchanged, but a missing, non-string or
                // blank error counts as a contract violation.
                val rawError = json.strictString("error") ?: return invalidRooms()
                if (rawError.isBlank()) return invalidRooms()
                return RoomsResult.Failure(rawError)
            }
            val chatUserId = json.strictLong("current_user_id") ?: return invalidRooms()
            val inventoryVersion = json.strictInt("inventory_version") ?: return invalidRooms()
            val roomsComplete = json.strictBoolean("rooms_complete") ?: return invalidRooms()
            val rooms = json.strictArray("rooms") ?: return invalidRooms()
            // For example, inventory_version 2 or rooms_complete false rejects the whole response
            // even if the rooms themselves are well formed.
            if (chatUserId <= 0L || inventoryVersion != INVENTORY_VERSION || !roomsComplete) {
                return invalidRooms()
            }
            val parsedRooms = ArrayList<RoomInventoryItem>(rooms.length())
            val seenRoomIds = HashSet<Long>()
            for (index in 0 until rooms.length()) {
                val item = rooms.strictObject(index) ?: return invalidRooms()
                val roomId = item.strictLong("id") ?: return invalidRooms()
                val roomType = item.strictString("room_type") ?: return invalidRooms()
                if (roomId <= 0L || roomType.isBlank()) return invalidRooms()
                if (roomType != ROOM_TYPE_GROUP && roomType != ROOM_TYPE_DIRECT) return invalidRooms()
                // HashSet.add returns false for a repeat, so ids [3, 7, 3] fail at the third item
                // and nothing is returned.
                if (!seenRoomIds.add(roomId)) return invalidRooms()
                parsedRooms.add(
                    RoomInventoryItem(
                        roomId = roomId,
                        roomType = roomType,
                    )
                )
            }
            RoomsResult.Success(
                RoomsInventory(
                    ownerAppUserId = expectedOwnerAppUserId,
                    chatUserId = chatUserId,
                    inventoryVersion = inventoryVersion,
                    roomsComplete = roomsComplete,
                    rooms = parsedRooms.toList(),
                )
            )
        } catch (e: Throwable) {
            // Any exception thrown while reading the JSON is reported as a contract violation
            // instead of propagating.
            invalidRooms()
        }
    }

    internal fun parseRoomChatsResponse(
        expectedOwnerAppUserId: Long,
        expectedRoomId: Long,
        json: JSONObject,
    ): RoomChatsResult {
        return try {
            // Both expected ids are checked again here, because this method can be called directly
            // without the fetch guards.
            if (expectedOwnerAppUserId <= 0L || expectedRoomId <= 0L) return invalidRoomChats()
            val ok = json.strictBoolean("ok") ?: return invalidRoomChats()
            if (!ok) {
                val rawError = json.strictString("error") ?: return invalidRoomChats()
                if (rawError.isBlank()) return invalidRoomChats()
                return RoomChatsResult.Failure(rawError)
            }
            val chatUserId = json.strictLong("current_user_id") ?: return invalidRoomChats()
            val inventoryVersion = json.strictInt("inventory_version") ?: return invalidRoomChats()
            val chatsComplete = json.strictBoolean("chats_complete") ?: return invalidRoomChats()
            val roomId = json.strictLong("room_id") ?: return invalidRoomChats()
            val chats = json.strictArray("chats") ?: return invalidRoomChats()
            if (chatUserId <= 0L || inventoryVersion != INVENTORY_VERSION || !chatsComplete) {
                return invalidRoomChats()
            }
            // The room_id the server echoes must equal the requested room, so a reply for another
            // room is never accepted.
            if (roomId != expectedRoomId) return invalidRoomChats()
            val parsedChats = ArrayList<RoomChatInventoryItem>(chats.length())
            val seenChatIds = HashSet<Long>()
            for (index in 0 until chats.length()) {
                val item = chats.strictObject(index) ?: return invalidRoomChats()
                val roomChatId = item.strictLong("id") ?: return invalidRoomChats()
                val itemRoomId = item.strictLong("room_id") ?: return invalidRoomChats()
                val isDefault = item.strictBoolean("is_default") ?: return invalidRoomChats()
                val isActive = item.strictBoolean("is_active") ?: return invalidRoomChats()
                // Each chat must also name the requested room; one stray room_id rejects the whole
                // response.
                if (roomChatId <= 0L || itemRoomId != expectedRoomId) {
                    return invalidRoomChats()
                }
                if (!seenChatIds.add(roomChatId)) return invalidRoomChats()
                // Inactive chats are validated but left out of the inventory.
                if (isActive) {
                    parsedChats.add(
                        RoomChatInventoryItem(
                            roomChatId = roomChatId,
                            roomId = itemRoomId,
                            isDefault = isDefault,
                            isActive = isActive,
                        )
                    )
                }
            }
            RoomChatsResult.Success(
                RoomChatsInventory(
                    ownerAppUserId = expectedOwnerAppUserId,
                    chatUserId = chatUserId,
                    inventoryVersion = inventoryVersion,
                    chatsComplete = chatsComplete,
                    roomId = roomId,
                    chats = parsedChats.toList(),
                )
            )
        } catch (e: Throwable) {
            invalidRoomChats()
        }
    }

    /**
     * Compares against fresh reads from ApiClient each time, so it detects a switch of either the
     * user or the token, and never passes with a blank token.
     */
    private fun isSameOwnerAndToken(
        expectedOwnerAppUserId: Long,
        expectedToken: String,
    ): Boolean {
        return ApiClient.cachedUser()?.id == expectedOwnerAppUserId &&
                expectedToken.isNotBlank() &&
                ApiClient.currentAuthToken() == expectedToken
    }

    /**
     * Ids are positive numbers, so the encoded text matches the digits, e.g. 42 becomes "42".
     */
    private fun encoded(value: Long): String {
        return URLEncoder.encode(value.toString(), "UTF-8")
    }

    /**
     * has() is true for a key holding JSON null; get then returns JSONObject.NULL, which
     * strictLongValue maps to null.
     */
    private fun JSONObject.strictLong(name: String): Long? {
        if (!has(name)) return null
        return strictLongValue(get(name))
    }

    /**
     * Out-of-range values give null instead of wrapping, e.g. 3000000000 is rejected instead of
     * becoming a negative Int.
     */
    private fun JSONObject.strictInt(name: String): Int? {
        val value = strictLong(name) ?: return null
        return if (value in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) {
            value.toInt()
        } else {
            null
        }
    }

    /**
     * Only integral boxed types pass; a Double such as 1.0, a String such as "1" or a BigInteger
     * gives null.
     */
    private fun strictLongValue(value: Any?): Long? {
        return when (value) {
            is Byte -> value.toLong()
            is Short -> value.toLong()
            is Int -> value.toLong()
            is Long -> value
            else -> null
        }
    }

    private fun JSONObject.strictBoolean(name: String): Boolean? {
        if (!has(name)) return null
        // The safe cast rejects strings and numbers, so 1 or "true" is not read as true.
        return get(name) as? Boolean
    }

    private fun JSONObject.strictString(name: String): String? {
        if (!has(name)) return null
        return get(name) as? String
    }

    private fun JSONObject.strictArray(name: String): JSONArray? {
        if (!has(name)) return null
        return get(name) as? JSONArray
    }

    /**
     * There is no has() check because callers only pass indexes below length(); a non-object
     * element gives null.
     */
    private fun JSONArray.strictObject(index: Int): JSONObject? {
        return get(index) as? JSONObject
    }

    /**
     * Builds a new Failure with the shared contract code; the room-chats variant below does the
     * same for its result type.
     */
    private fun invalidRooms(): RoomsResult.Failure {
        return RoomsResult.Failure(ERROR_INVALID_CONTRACT)
    }

    private fun invalidRoomChats(): RoomChatsResult.Failure {
        return RoomChatsResult.Failure(ERROR_INVALID_CONTRACT)
    }
}
