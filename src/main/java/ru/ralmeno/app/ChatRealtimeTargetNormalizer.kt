/*
 * Maps a room id, a raw room chat id and an optional server room type to a canonical realtime
 * target or a rejection code. Ids are checked before the type.
 */
package ru.ralmeno.app

import java.util.Locale

internal object ChatRealtimeTargetNormalizer {
    fun normalize(
        roomId: Long,
        rawRoomChatId: Long,
        authoritativeRoomType: String?
    ): ChatRealtimeTargetNormalizationResult {
        if (roomId <= 0L) return ChatRealtimeTargetNormalizationResult.Rejected("bad_room_id")
        if (rawRoomChatId < 0L) return ChatRealtimeTargetNormalizationResult.Rejected("bad_room_chat_id")
        // The type is trimmed and compared case-insensitively. For example, " Group " with chat id
        // 0 is rejected, and a null type with chat id 7 gives room_chat(roomId, 7). A direct type
        // drops any chat id.
        return when (authoritativeRoomType?.trim()?.lowercase(Locale.US)) {
            "direct" -> canonicalDirect(roomId)
            "group" -> if (rawRoomChatId > 0L) canonicalRoomChat(roomId, rawRoomChatId)
                else ChatRealtimeTargetNormalizationResult.Rejected("invalid_group_target")
            else -> if (rawRoomChatId == 0L) canonicalDirect(roomId) else canonicalRoomChat(roomId, rawRoomChatId)
        }
    }

    private fun canonicalDirect(roomId: Long) =
        ChatRealtimeTargetNormalizationResult.Canonical("direct", roomId, 0L)

    private fun canonicalRoomChat(roomId: Long, roomChatId: Long) =
        ChatRealtimeTargetNormalizationResult.Canonical("room_chat", roomId, roomChatId)
}
