package ru.ralmeno.app

/**
 * One row of chat_cached_target_state: how far the cached history of a target reaches, its pin,
 * and the deletion-journal cursor the cache has applied.
 */
data class ChatCachedTargetState(
    val ownerAppUserId: Long,
    val targetType: String,
    val roomId: Long,
    val roomChatId: Long,
    val hasMoreOlder: Boolean,
    val oldestLoadedMessageId: Long,
    val newestLoadedMessageId: Long,
    val latestSnapshotAt: Long,
    val olderEndReached: Boolean,
    val pinnedMessageId: Long,
    val pinnedAuthor: String,
    val pinnedText: String,
    val cacheUpdatedAt: Long,
    val deleteJournalVersion: Int,
    val deleteCursor: Long,
    val deleteCursorTrusted: Boolean,
) {
    /**
     * Version 0 is a row written before the journal existed; only a version-1 cursor can be
     * trusted, because the server's deletion deltas are numbered in that version.
     */
    fun hasValidDeleteCursorState(): Boolean =
        deleteCursor >= 0L &&
            (deleteJournalVersion == 0 || deleteJournalVersion == DELETE_JOURNAL_VERSION) &&
            (!deleteCursorTrusted || deleteJournalVersion == DELETE_JOURNAL_VERSION)

    private companion object {
        const val DELETE_JOURNAL_VERSION = 1
    }
}
