/*
 * Syncs the active chat either through a delta fetch or a full snapshot and reports the outcome as
 * one Result. load tries a delta only when not forced and a positive confirmed message id exists,
 * asking the policy for the ids to refresh. A delta success returns Delta; a failure the terminal
 * policy rejects for fallback returns Failure at once. Otherwise fullSnapshotLoader runs, and any
 * Full produced here has resetLoadedHistory false.
 */
package ru.ralmeno.app

internal object ChatActiveMessagesSyncCoordinator {
    sealed class Result {
        data class Full(
            val snapshot: ChatNativeApiClient.MessagesResult,
            val resetLoadedHistory: Boolean,
        ) : Result()

        data class Delta(
            val batch: ChatMessagesDeltaApiClient.Batch,
        ) : Result()

        data class Failure(
            val error: String,
        ) : Result()
    }

    internal suspend fun load(
        expectedOwnerAppUserId: Long,
        target: ChatTarget,
        currentMessages: List<ChatNativeApiClient.Message>,
        confirmedAfterMessageId: Long?,
        event: ChatRealtimeClient.Event,
        fromPolling: Boolean,
        pollRotationSeed: Long,
        forceFullSnapshot: Boolean,
        fullSnapshotLoader: suspend () -> ChatNativeApiClient.MessagesResult,
    ): Result {
        var failedDelta: ChatMessagesDeltaApiClient.Result.Failure? = null
        when {
            // A null or non-positive confirmed id gives no baseline for a delta, so control drops
            // straight to the snapshot.
            !forceFullSnapshot && confirmedAfterMessageId != null && confirmedAfterMessageId > 0L -> {
                val ids = ChatActiveMessagesDeltaPolicy.refreshMessageIds(
                    currentMessages,
                    event,
                    fromPolling,
                    pollRotationSeed,
                )
                when (
                    val delta = ChatMessagesDeltaApiClient.fetch(
                        expectedOwnerAppUserId = expectedOwnerAppUserId,
                        roomId = target.roomId,
                        roomChatId = target.roomChatId,
                        afterMessageId = confirmedAfterMessageId,
                        refreshMessageIds = ids,
                    )
                ) {
                    is ChatMessagesDeltaApiClient.Result.Success ->
                        return Result.Delta(delta.batch)

                    is ChatMessagesDeltaApiClient.Result.Failure -> {
                        // Only errors the terminal policy marks recoverable reach the snapshot;
                        // others are returned without loading it.
                        if (
                            !ChatActiveTargetTerminalPolicy.shouldFallbackToFullSnapshot(delta.error)
                        ) {
                            return Result.Failure(delta.error)
                        }
                        // Recoverable delta failure: fall back to a full snapshot below.
                        failedDelta = delta
                    }
                }
            }
        }

        // The loader runs at most once per call: after a skipped or recoverable delta.
        val full = fullSnapshotLoader()
        return when {
            full.ok -> Result.Full(full, resetLoadedHistory = false)
            // The error prefers the snapshot's text, then the delta's, then a fixed code.
            failedDelta != null -> Result.Failure(
                full.error
                    .ifBlank { failedDelta!!.error }
                    .ifBlank { "active_sync_failed" },
            )
            else -> Result.Failure(full.error.ifBlank { "snapshot_failed" })
        }
    }
}
