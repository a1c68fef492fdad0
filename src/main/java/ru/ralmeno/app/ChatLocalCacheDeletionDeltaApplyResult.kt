package ru.ralmeno.app

/**
 * Result of applying one page of the deletion journal to the local cache.
 * [Applied] reports what was deleted and where the cursor moves.
 * [Rejected] means the page was not applied; [error] explains why.
 */
internal sealed class ChatLocalCacheDeletionDeltaApplyResult {
    /**
     * Comparing previousDeleteCursor with nextDeleteCursor shows whether this page moved the
     * cursor.
     */
    data class Applied(
        val tombstonesWritten: Int,
        val cachedMessagesDeleted: Int,
        val previousDeleteCursor: Long,
        val nextDeleteCursor: Long,
        val hasMoreDeletions: Boolean
    ) : ChatLocalCacheDeletionDeltaApplyResult()

    data class Rejected(val error: String) : ChatLocalCacheDeletionDeltaApplyResult()
}
