/*
 * Reconciles a chat's local cache after a reconnect by checking the owner and target, running an
 * authoritative sync through the orchestrator, and rereading a renderable snapshot of at most 500
 * messages only when that sync changed cached history. The current owner id is checked before the
 * sync, after it and after the snapshot read, so a user switch at any of those points yields
 * owner_changed instead of results for another account. Every failure becomes Rejected with a
 * short string code.
 */
package ru.ralmeno.app

import android.content.Context

internal class ChatLocalCacheReconnectCoordinator(
    private val localCacheAuthoritativeSyncOrchestrator: ChatLocalCacheAuthoritativeSyncOrchestrator,
    private val localCacheRenderableSnapshotReader: ChatLocalCacheRenderableSnapshotReader,
    private val currentOwnerAppUserId: () -> Long
) {
    constructor(context: Context) : this(
        localCacheAuthoritativeSyncOrchestrator = ChatLocalCacheAuthoritativeSyncOrchestrator(
            context.applicationContext
        ),
        localCacheRenderableSnapshotReader = ChatLocalCacheRenderableSnapshotReader(
            context.applicationContext
        ),
        currentOwnerAppUserId = {
            ApiClient.cachedUser()?.id?.takeIf { it > 0L } ?: 0L
        }
    )

    internal suspend fun reconcile(
        expectedOwnerAppUserId: Long,
        target: ChatLocalCacheTarget
    ): ChatLocalCacheReconnectResult {
        if (expectedOwnerAppUserId <= 0L) return rejected(ERROR_BAD_OWNER)
        if (!target.validate() || target.ownerAppUserId != expectedOwnerAppUserId) {
            return rejected(ERROR_INVALID_TARGET)
        }
        if (!isCurrentOwner(expectedOwnerAppUserId)) return rejected(ERROR_OWNER_CHANGED)

        val syncResult = localCacheAuthoritativeSyncOrchestrator.synchronizeTarget(
            expectedOwnerAppUserId = expectedOwnerAppUserId,
            target = target
        )
        // The sync suspends, so the signed-in user may have changed while it ran, and its result
        // is only used if the owner still matches.
        if (!isCurrentOwner(expectedOwnerAppUserId)) return rejected(ERROR_OWNER_CHANGED)

        val applied = when (syncResult) {
            is ChatLocalCacheTargetSyncResult.Rejected -> {
                return rejected(syncResult.error)
            }

            is ChatLocalCacheTargetSyncResult.Applied -> syncResult
        }
        // A snapshot is reread only after a rebase or when any tombstone was written or cached
        // message deleted. For example, a non-rebased sync with 0 tombstones and 0 deletions
        // returns Applied with a null snapshot.
        val shouldRefreshSnapshot = applied.mode == ChatLocalCacheTargetSyncMode.REBASED ||
            applied.tombstonesWritten > 0 ||
            applied.cachedMessagesDeleted > 0

        val renderableSnapshot = if (!shouldRefreshSnapshot) {
            null
        } else {
            val snapshotResult = localCacheRenderableSnapshotReader.read(
                expectedOwnerAppUserId = expectedOwnerAppUserId,
                target = target,
                limit = MAX_RENDERABLE_MESSAGES
            )
            when (snapshotResult) {
                is ChatLocalCacheRenderableSnapshotResult.Unavailable -> {
                    // An unavailable snapshot rejects the whole reconcile even though the sync has
                    // already been applied.
                    return rejected(snapshotResult.reason)
                }

                is ChatLocalCacheRenderableSnapshotResult.Available -> snapshotResult
            }
        }
        if (!isCurrentOwner(expectedOwnerAppUserId)) return rejected(ERROR_OWNER_CHANGED)

        return ChatLocalCacheReconnectResult.Applied(
            mode = applied.mode,
            renderableSnapshot = renderableSnapshot,
            deletionPagesApplied = applied.deletionPagesApplied,
            tombstonesWritten = applied.tombstonesWritten,
            cachedMessagesDeleted = applied.cachedMessagesDeleted,
            finalDeleteCursor = applied.finalDeleteCursor
        )
    }

    private fun isCurrentOwner(expectedOwnerAppUserId: Long): Boolean {
        return currentOwnerAppUserId() == expectedOwnerAppUserId
    }

    private fun rejected(error: String): ChatLocalCacheReconnectResult.Rejected {
        return ChatLocalCacheReconnectResult.Rejected(error)
    }

    private companion object {
        const val MAX_RENDERABLE_MESSAGES = 500
        const val ERROR_BAD_OWNER = "bad_owner"
        const val ERROR_INVALID_TARGET = "invalid_target"
        const val ERROR_OWNER_CHANGED = "owner_changed"
    }
}
