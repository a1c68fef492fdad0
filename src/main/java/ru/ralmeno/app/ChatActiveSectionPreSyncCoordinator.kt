/*
 * Brings one chat target's local cache up to date before its section is shown. It first runs the
 * target through an authoritative sync orchestrator. In delta-only mode it then replaces the
 * cached tail with a freshly fetched passive snapshot and reads it back to confirm the write
 * landed. The current owner is re-read after each suspending or storage step, so a change of
 * signed-in user yields owner_changed instead of a result for another account. The orchestrator
 * gets an inner remote that refuses inventory calls and sends message-snapshot and deletion-delta
 * fetches through this class's Remote. The reported message count comes from a final read through
 * the renderable snapshot reader.
 */
package ru.ralmeno.app

import android.content.Context
import java.util.concurrent.CancellationException

/**
 * currentOwnerAppUserId and clock are called anew on every use, so each owner check and timestamp
 * sees the live value.
 */
internal class ChatActiveSectionPreSyncCoordinator internal constructor(
    private val runtimeWriter: ChatLocalCacheRuntimeWriter,
    private val snapshotReader: ChatLocalCacheRenderableSnapshotReader,
    private val remote: Remote,
    private val currentOwnerAppUserId: () -> Long,
    private val clock: () -> Long
) {
    /**
     * With no cached user the owner supplier yields 0, which never equals an expected owner
     * because synchronize rejects non-positive ids first.
     */
    constructor(context: Context) : this(
        runtimeWriter = ChatLocalCacheRuntimeWriter.get(context.applicationContext),
        snapshotReader = ChatLocalCacheRenderableSnapshotReader(context.applicationContext),
        remote = ProductionRemote,
        currentOwnerAppUserId = { ApiClient.cachedUser()?.id ?: 0L },
        clock = { System.currentTimeMillis() }
    )

    /**
     * Shares the writer, owner supplier and clock with this coordinator; only its remote differs,
     * so inventory fetches always fail while per-target fetches reach Remote.
     */
    private val targetOrchestrator = ChatLocalCacheAuthoritativeSyncOrchestrator(
        runtimeWriter = runtimeWriter,
        remote = PassiveOrchestratorRemote(),
        currentOwnerAppUserId = currentOwnerAppUserId,
        clock = clock
    )

    /**
     * Steps run in a fixed order, and the first failing one returns Rejected with its code.
     * Applied is returned only after the final renderable read succeeds.
     */
    internal suspend fun synchronize(
        expectedOwnerAppUserId: Long,
        target: ChatLocalCacheTarget
    ): ChatActiveSectionPreSyncResult {
        if (expectedOwnerAppUserId <= 0L) return rejected(ERROR_BAD_OWNER)
        // A target that belongs to a different owner than expected counts as invalid_target, not
        // owner_changed; room_chat targets also need a positive roomChatId.
        if (!target.validate() ||
            target.ownerAppUserId != expectedOwnerAppUserId ||
            (target.targetType == "room_chat" && target.roomChatId <= 0L)
        ) return rejected(ERROR_INVALID_TARGET)
        if (!isCurrentOwner(expectedOwnerAppUserId)) return rejected(ERROR_OWNER_CHANGED)

        val sync = targetOrchestrator.synchronizeTarget(expectedOwnerAppUserId, target)
        // The orchestrator suspends, so its result is discarded if the owner changed meanwhile,
        // even when it was Applied.
        if (!isCurrentOwner(expectedOwnerAppUserId)) return rejected(ERROR_OWNER_CHANGED)
        val applied = when (sync) {
            is ChatLocalCacheTargetSyncResult.Rejected -> return rejectedRemote(sync.error)
            is ChatLocalCacheTargetSyncResult.Applied -> sync
        }

        // In delta-only mode the cached tail is refreshed from a passive snapshot before rendering.
        if (applied.mode == ChatLocalCacheTargetSyncMode.DELTA_ONLY) {
            // A limit of 1 is enough here, because only the target, integrity and target state are
            // inspected, not the messages.
            val existing = readRawSnapshot(target, limit = 1)
                ?: return rejected(ERROR_INVALID_CACHE_STATE)
            if (!isCurrentOwner(expectedOwnerAppUserId)) return rejected(ERROR_OWNER_CHANGED)
            // The stored delete cursor must equal the one the orchestrator just reached; any
            // disagreement stops the tail refresh.
            val existingState = trustedState(existing, target, applied.finalDeleteCursor)
                ?: return rejected(ERROR_INVALID_CACHE_STATE)
            if (!isCurrentOwner(expectedOwnerAppUserId)) return rejected(ERROR_OWNER_CHANGED)
            val fresh = when (val fetched = remote.fetchPassiveMessageSnapshot(
                expectedOwnerAppUserId,
                target.roomId,
                target.roomChatId
            )) {
                is ChatPassiveMessageSnapshotApiClient.Result.Success -> fetched.snapshot
                is ChatPassiveMessageSnapshotApiClient.Result.Failure -> {
                    // The owner check comes before the remote error, so owner_changed wins over a
                    // fetch failure.
                    if (!isCurrentOwner(expectedOwnerAppUserId)) return rejected(ERROR_OWNER_CHANGED)
                    return rejectedRemote(fetched.error)
                }
            }
            if (!isCurrentOwner(expectedOwnerAppUserId)) return rejected(ERROR_OWNER_CHANGED)
            // A snapshot for another owner, room or room chat is rejected before anything is
            // written.
            if (
                fresh.ownerAppUserId != expectedOwnerAppUserId ||
                fresh.roomId != target.roomId ||
                fresh.roomChatId != target.roomChatId
            ) return rejected(ERROR_INVALID_CONTRACT)

            // Null only when a stored clock is already Long.MAX_VALUE.
            val writeAt = nextWriteTimestamp(existingState) ?: return rejected(ERROR_INVALID_CACHE_STATE)
            if (!isCurrentOwner(expectedOwnerAppUserId)) return rejected(ERROR_OWNER_CHANGED)
            // The same writeAt fills both clocks, so the read-back check below can compare each
            // against it.
            runtimeWriter.writeLatestSnapshot(
                target = target,
                messages = fresh.messages,
                hasMoreOlder = fresh.hasMoreOlder,
                pinnedMessage = fresh.pinnedMessage,
                serverSeenAt = writeAt,
                cacheUpdatedAt = writeAt
            )
            // A failed read right after the write counts as a storage failure rather than as bad
            // prior state.
            val written = readRawSnapshot(target, limit = 500)
                ?: return rejected(ERROR_STORAGE_FAILED)
            if (!isCurrentOwner(expectedOwnerAppUserId)) return rejected(ERROR_OWNER_CHANGED)
            val writtenState = trustedState(written, target, applied.finalDeleteCursor)
                ?: return rejected(ERROR_INVALID_CACHE_STATE)
            // Only state captured after this exact tail write becomes renderable.
            if (
                writtenState.latestSnapshotAt < writeAt ||
                writtenState.cacheUpdatedAt < writeAt
            ) return rejected(ERROR_STORAGE_FAILED)
        }

        if (!isCurrentOwner(expectedOwnerAppUserId)) return rejected(ERROR_OWNER_CHANGED)
        // Runs on both modes; an Unavailable reason that is blank becomes
        // invalid_pre_sync_cache_state.
        val finalSnapshot = snapshotReader.read(
            expectedOwnerAppUserId,
            target,
            limit = 500
        )
        if (!isCurrentOwner(expectedOwnerAppUserId)) return rejected(ERROR_OWNER_CHANGED)
        val renderable = when (finalSnapshot) {
            is ChatLocalCacheRenderableSnapshotResult.Available -> finalSnapshot.messages
            is ChatLocalCacheRenderableSnapshotResult.Unavailable -> {
                return rejectedCache(finalSnapshot.reason)
            }
        }
        // latestSnapshotMessageCount is the size of the list the final read returned, not the
        // number fetched; the other counters come from the orchestrator result.
        return ChatActiveSectionPreSyncResult.Applied(
            mode = applied.mode,
            latestSnapshotMessageCount = renderable.size,
            deletionPagesApplied = applied.deletionPagesApplied,
            tombstonesWritten = applied.tombstonesWritten,
            cachedMessagesDeleted = applied.cachedMessagesDeleted,
            finalDeleteCursor = applied.finalDeleteCursor
        )
    }

    /**
     * Coroutine cancellation and VirtualMachineError such as OutOfMemoryError are rethrown; any
     * other failure while reading becomes null.
     */
    private suspend fun readRawSnapshot(
        target: ChatLocalCacheTarget,
        limit: Int
    ): ChatCachedConversationSnapshot? = try {
        runtimeWriter.readConversationSnapshot(target, limit)
    } catch (ce: CancellationException) {
        throw ce
    } catch (t: Throwable) {
        if (t is VirtualMachineError) throw t
        null
    }

    /**
     * Returns the target state only if the snapshot is for exactly this target and is CONSISTENT.
     * The state's identity must match the target and its delete cursor must be trusted and equal
     * to the expected one. Its journal version must equal DELETE_JOURNAL_VERSION, and its cursor
     * and pinned fields must pass their validity checks.
     */
    private fun trustedState(
        snapshot: ChatCachedConversationSnapshot,
        target: ChatLocalCacheTarget,
        expectedDeleteCursor: Long
    ): ChatCachedTargetState? {
        if (snapshot.target != target ||
            snapshot.integrity != ChatCachedConversationSnapshot.Integrity.CONSISTENT
        ) return null
        val state = snapshot.targetState ?: return null
        if (state.ownerAppUserId != target.ownerAppUserId ||
            state.targetType != target.targetType ||
            state.roomId != target.roomId ||
            state.roomChatId != target.roomChatId ||
            !state.deleteCursorTrusted ||
            state.deleteJournalVersion != DELETE_JOURNAL_VERSION ||
            state.deleteCursor != expectedDeleteCursor ||
            !state.hasValidDeleteCursorState() ||
            !hasValidPinnedState(state)
        ) return null
        return state
    }

    // The next write must be strictly later than both stored clocks.
    private fun nextWriteTimestamp(existing: ChatCachedTargetState): Long? {
        // Guards the +1 below against overflow.
        if (existing.latestSnapshotAt == Long.MAX_VALUE || existing.cacheUpdatedAt == Long.MAX_VALUE) {
            return null
        }
        val floor = maxOf(
            existing.latestSnapshotAt + 1L,
            existing.cacheUpdatedAt + 1L
        )
        // Example: latestSnapshotAt 1000, cacheUpdatedAt 1200, clock 1100 gives floor 1201 and
        // returns 1201; clock 5000 returns 5000. A clock at or below 0 is treated as 1.
        return maxOf(clock().coerceAtLeast(1L), floor)
    }

    /**
     * A pinnedMessageId of 0 means no pin, so author and text must both be empty; any other id
     * must be positive, so negatives fail.
     */
    private fun hasValidPinnedState(state: ChatCachedTargetState): Boolean =
        if (state.pinnedMessageId == 0L) {
            state.pinnedAuthor.isEmpty() && state.pinnedText.isEmpty()
        } else {
            state.pinnedMessageId > 0L
        }

    private fun isCurrentOwner(expectedOwnerAppUserId: Long): Boolean =
        currentOwnerAppUserId() == expectedOwnerAppUserId

    private fun rejected(error: String) = ChatActiveSectionPreSyncResult.Rejected(error)

    /**
     * Blank remote errors become invalid_pre_sync_contract so Rejected always carries a code.
     */
    private fun rejectedRemote(error: String) =
        rejected(error.ifBlank { ERROR_INVALID_CONTRACT })

    /**
     * Blank cache reasons become invalid_pre_sync_cache_state.
     */
    private fun rejectedCache(error: String) =
        rejected(error.ifBlank { ERROR_INVALID_CACHE_STATE })

    /**
     * The network calls the coordinator needs; both the tail refresh and the orchestrator's
     * per-target fetches go through this.
     */
    internal interface Remote {
        suspend fun fetchPassiveMessageSnapshot(
            expectedOwnerAppUserId: Long,
            roomId: Long,
            roomChatId: Long
        ): ChatPassiveMessageSnapshotApiClient.Result

        suspend fun fetchDeletionDelta(
            expectedOwnerAppUserId: Long,
            roomId: Long,
            roomChatId: Long,
            afterDeleteCursor: Long,
            limit: Int
        ): ChatDeletionDeltaApiClient.Result
    }

    /**
     * Forwards each call to its API client unchanged.
     */
    private object ProductionRemote : Remote {
        override suspend fun fetchPassiveMessageSnapshot(
            expectedOwnerAppUserId: Long,
            roomId: Long,
            roomChatId: Long
        ): ChatPassiveMessageSnapshotApiClient.Result =
            ChatPassiveMessageSnapshotApiClient.fetch(
                expectedOwnerAppUserId,
                roomId,
                roomChatId
            )

        override suspend fun fetchDeletionDelta(
            expectedOwnerAppUserId: Long,
            roomId: Long,
            roomChatId: Long,
            afterDeleteCursor: Long,
            limit: Int
        ): ChatDeletionDeltaApiClient.Result =
            ChatDeletionDeltaApiClient.fetch(
                expectedOwnerAppUserId,
                roomId,
                roomChatId,
                afterDeleteCursor,
                limit
            )
    }

    /**
     * Inner so that it can use the outer remote and isCurrentOwner.
     */
    private inner class PassiveOrchestratorRemote :
        ChatLocalCacheAuthoritativeSyncOrchestrator.Remote {

        /**
         * Both inventory calls always fail with unsupported_pre_sync_inventory.
         */
        override suspend fun fetchRooms(
            expectedOwnerAppUserId: Long
        ): ChatAuthoritativeInventoryApiClient.RoomsResult =
            ChatAuthoritativeInventoryApiClient.RoomsResult.Failure(ERROR_UNSUPPORTED_INVENTORY)

        override suspend fun fetchRoomChats(
            expectedOwnerAppUserId: Long,
            roomId: Long
        ): ChatAuthoritativeInventoryApiClient.RoomChatsResult =
            ChatAuthoritativeInventoryApiClient.RoomChatsResult.Failure(
                ERROR_UNSUPPORTED_INVENTORY
            )

        /**
         * The owner is checked before and after the fetch. A passive Success hands its snapshot
         * straight to the authoritative Success, and a blank passive error becomes
         * invalid_pre_sync_contract.
         */
        override suspend fun fetchMessageSnapshot(
            expectedOwnerAppUserId: Long,
            roomId: Long,
            roomChatId: Long
        ): ChatAuthoritativeMessageSnapshotApiClient.Result =
            if (!isCurrentOwner(expectedOwnerAppUserId)) {
                ChatAuthoritativeMessageSnapshotApiClient.Result.Failure(ERROR_OWNER_CHANGED)
            } else when (val fetched = remote.fetchPassiveMessageSnapshot(
                expectedOwnerAppUserId,
                roomId,
                roomChatId
            )) {
                is ChatPassiveMessageSnapshotApiClient.Result.Success -> {
                    if (!isCurrentOwner(expectedOwnerAppUserId)) {
                        ChatAuthoritativeMessageSnapshotApiClient.Result.Failure(ERROR_OWNER_CHANGED)
                    } else {
                        ChatAuthoritativeMessageSnapshotApiClient.Result.Success(fetched.snapshot)
                    }
                }
                is ChatPassiveMessageSnapshotApiClient.Result.Failure -> {
                    if (!isCurrentOwner(expectedOwnerAppUserId)) {
                        ChatAuthoritativeMessageSnapshotApiClient.Result.Failure(ERROR_OWNER_CHANGED)
                    } else {
                        ChatAuthoritativeMessageSnapshotApiClient.Result.Failure(
                            fetched.error.ifBlank { ERROR_INVALID_CONTRACT }
                        )
                    }
                }
            }

        /**
         * Unlike the snapshot fetch, this has no owner check here; only a Failure with a blank
         * error is replaced, and every other result is returned as is.
         */
        override suspend fun fetchDeletionDelta(
            expectedOwnerAppUserId: Long,
            roomId: Long,
            roomChatId: Long,
            afterDeleteCursor: Long,
            limit: Int
        ): ChatDeletionDeltaApiClient.Result =
            when (val fetched = remote.fetchDeletionDelta(
                expectedOwnerAppUserId,
                roomId,
                roomChatId,
                afterDeleteCursor,
                limit
            )) {
                is ChatDeletionDeltaApiClient.Result.Failure ->
                    if (fetched.error.isBlank()) {
                        ChatDeletionDeltaApiClient.Result.Failure(ERROR_INVALID_CONTRACT)
                    } else {
                        fetched
                    }
                else -> fetched
            }
    }

    private companion object {
        /**
         * trustedState accepts only target states whose deleteJournalVersion equals this value.
         */
        const val DELETE_JOURNAL_VERSION = 1
        /**
         * These strings are the codes returned in Rejected.
         */
        const val ERROR_BAD_OWNER = "bad_owner"
        const val ERROR_INVALID_TARGET = "invalid_target"
        const val ERROR_OWNER_CHANGED = "owner_changed"
        const val ERROR_INVALID_CACHE_STATE = "invalid_pre_sync_cache_state"
        const val ERROR_STORAGE_FAILED = "pre_sync_storage_failed"
        const val ERROR_INVALID_CONTRACT = "invalid_pre_sync_contract"
        const val ERROR_UNSUPPORTED_INVENTORY = "unsupported_pre_sync_inventory"
    }
}
