/*
 * Holds one activity-center entry as plain immutable values: owner, room, chat, messages, sender,
 * reaction and timestamps.
 */
package ru.ralmeno.app

/**
 * Data class equality covers every field, so two items sharing an id but differing in any preview
 * are not equal.
 */
data class ActivityCenterItem(
    val ownerAppUserId: Long,
    val id: String,
    val dismissId: String,
    val type: String,
    val roomId: Long,
    val roomChatId: Long,
    val messageId: Long,
    val targetMessageId: Long,
    val replyToMessageId: Long,
    val senderId: Long,
    val senderName: String,
    val actorAvatarUrl: String,
    val roomTitle: String,
    val roomChatTitle: String,
    val messagePreview: String,
    val eventPreview: String,
    val reactionKey: String,
    val reactionCount: Int,
    val createdAt: String,
    val date: String,
    val time: String
)
