/*
 * Keeps only direct rooms and sorts them by newest last message first, with negative ids counted
 * as zero; ties keep their input order through the original index.
 */
package ru.ralmeno.app

import kotlin.collections.IndexedValue

object ChatDirectRoomOrdering {
    fun newestFirst(rooms: List<ChatNativeApiClient.Room>): List<ChatNativeApiClient.Room> =
        rooms.withIndex()
            .filter { (_, room) -> room.roomType == PRIVATE_ROOM_TYPE }
            .sortedWith(
                compareByDescending<IndexedValue<ChatNativeApiClient.Room>> { (_, room) ->
                    room.lastMessageId.coerceAtLeast(0L)
                }.thenBy { it.index }
            )
            .map { (_, room) -> room }

    private const val PRIVATE_ROOM_TYPE = "direct"
}
