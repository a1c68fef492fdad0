/*
 * Identifies one cached chat by owner user, target type, room and room chat, and checks that the
 * combination is usable as a cache key.
 */
package ru.ralmeno.app

data class ChatLocalCacheTarget(
    val ownerAppUserId: Long,
    val targetType: String,
    val roomId: Long,
    val roomChatId: Long,
) {
    fun validate(): Boolean {
        if (ownerAppUserId <= 0L) return false
        if (roomId <= 0L) return false
        if (roomChatId < 0L) return false
        if (targetType !in setOf(TARGET_ROOM_CHAT, TARGET_DIRECT)) return false
        // Direct chats must have roomChatId exactly 0, while room chats accept 0 or more.
        if (targetType == TARGET_DIRECT && roomChatId != 0L) return false
        return true
    }

    fun requireValid(): ChatLocalCacheTarget {
        require(validate()) { "Invalid chat local cache target" }
        return this
    }

    companion object {
        const val TARGET_ROOM_CHAT = "room_chat"
        const val TARGET_DIRECT = "direct"
    }
}
