/*
 * Holds the identifiers of a deleted message with its deletion time and a source string; the
 * companion constants give the three source values.
 */
package ru.ralmeno.app

data class ChatMessageTombstone(
    val ownerAppUserId: Long,
    val targetType: String,
    val roomId: Long,
    val roomChatId: Long,
    val messageId: Long,
    val deletedAt: Long,
    val source: String
) {
    companion object {
        const val SOURCE_REALTIME = "realtime"
        const val SOURCE_LOCAL_DELETE_CONFIRMATION = "local_delete_confirmation"
        const val SOURCE_DELETION_DELTA = "deletion_delta"
    }
}
