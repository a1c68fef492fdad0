/*
 * Outcome of an active-section pre-sync: either applied, carrying the sync mode and its counters,
 * or rejected with error text.
 */
package ru.ralmeno.app

internal sealed class ChatActiveSectionPreSyncResult {
    data class Applied(
        val mode: ChatLocalCacheTargetSyncMode,
        val latestSnapshotMessageCount: Int,
        val deletionPagesApplied: Int,
        val tombstonesWritten: Int,
        val cachedMessagesDeleted: Int,
        val finalDeleteCursor: Long
    ) : ChatActiveSectionPreSyncResult()

    data class Rejected(
        val error: String
    ) : ChatActiveSectionPreSyncResult()
}
