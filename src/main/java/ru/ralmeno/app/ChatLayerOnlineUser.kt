package ru.ralmeno.app

/**
 * Equality covers all four fields, not only userId.
 */
internal data class ChatLayerOnlineUser(
    val userId: Long,
    val username: String,
    val avatarUrl: String,
    val isChatAdmin: Boolean
)
