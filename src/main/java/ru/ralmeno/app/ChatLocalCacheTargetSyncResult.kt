/*
 * Outcome of a target sync: mode, deletion pages applied, tombstones written, cached messages
 * deleted and final cursor, or a rejection.
 */
package ru.ralmeno.app

internal sealed class ChatLocalCacheTargetSyncResult {
    data class Applied(
        val mode: ChatLocalCacheTargetSyncMode,
        val deletionPagesApplied: Int,
        val tombstonesWritten: Int,
        val cachedMessagesDeleted: Int,
        val finalDeleteCursor: Long,
    ) : ChatLocalCacheTargetSyncResult()

    data class Rejected(val error: String) : ChatLocalCacheTargetSyncResult()
}
