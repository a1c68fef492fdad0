/*
 * Immutable, flat record of one cached chat message: owner, target and message identifiers, sender
 * details, reply, media and reactions as plain strings.
 */
package ru.ralmeno.app

/**
 * Only createdAtEpochMs, mediaId (both 0) and reactionsJson (an empty JSON array) have defaults,
 * so only they may be omitted. Generated equality compares every field, cacheUpdatedAt included.
 */
data class ChatCachedMessageRecord(
    val ownerAppUserId: Long,
    val targetType: String,
    val roomId: Long,
    val roomChatId: Long,
    val messageId: Long,
    val senderUserId: Long,
    val author: String,
    val avatarUrl: String,
    val content: String,
    val timeLabel: String,
    val createdAtRaw: String,
    val createdAtEpochMs: Long = 0L,
    val isMe: Boolean,
    val isEdited: Boolean,
    val replyToMessageId: Long,
    val replyAuthor: String,
    val replyText: String,
    val deliveryStatus: String,
    val imageUrl: String,
    val mediaId: Long = 0L,
    val mediaType: String,
    val mediaUrl: String,
    val mediaThumbUrl: String,
    val mediaMimeType: String,
    val mediaTitle: String,
    val reactionsJson: String = "[]",
    val serverSeenAt: Long,
    val cacheUpdatedAt: Long,
)
