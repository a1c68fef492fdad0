/*
 * Holds one online user's identity, avatar URL and chat-admin flag.
 */
package ru.ralmeno.app

data class ChatLayerOnlineUser(
    val userId: Long,
    val username: String,
    val avatarUrl: String,
    val isChatAdmin: Boolean
)
