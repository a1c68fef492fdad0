/*
 * Holds one owner's cached chats for a room, together with both timestamps.
 */
package ru.ralmeno.app

data class ChatDirectoryRoomChatsSnapshot(
    val ownerAppUserId: Long,
    val roomId: Long,
    val chats: List<ChatNativeApiClient.RoomChat>,
    val serverSeenAt: Long,
    val cacheUpdatedAt: Long,
)
