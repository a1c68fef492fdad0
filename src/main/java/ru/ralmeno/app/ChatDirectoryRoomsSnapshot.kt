package ru.ralmeno.app

/**
 * Список комнат, подтверждённый сервером для одного владельца директории.
 */
internal data class ChatDirectoryRoomsSnapshot(
    val ownerAppUserId: Long,
    val rooms: List<ChatNativeApiClient.Room>,
    val serverSeenAt: Long,
    val cacheUpdatedAt: Long,
)
