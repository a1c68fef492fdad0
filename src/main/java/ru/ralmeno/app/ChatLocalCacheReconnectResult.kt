/*
 * Outcome of a reconnect reconcile: Applied carries the sync counters, final delete cursor and an
 * optional refreshed snapshot, and Rejected carries an error code.
 */
package ru.ralmeno.app

internal sealed class ChatLocalCacheReconnectResult {
    data class Applied(
        val mode: ChatLocalCacheTargetSyncMode,
        val renderableSnapshot: ChatLocalCacheRenderableSnapshotResult.Available?,
        val deletionPagesApplied: Int,
        val tombstonesWritten: Int,
        val cachedMessagesDeleted: Int,
        val finalDeleteCursor: Long
    ) : ChatLocalCacheReconnectResult()

    data class Rejected(val error: String) : ChatLocalCacheReconnectResult()
}
