/*
 * Keeps a local chat cache in line with the server for one signed-in owner.
 * reconcileCompleteOwnerInventory builds the complete set of direct rooms and active group chats
 * and passes it to the writer, which invalidates cached targets outside that set.
 * synchronizeTarget brings one conversation up to date. It either drains deletion-delta pages from
 * the stored cursor, or it rebases from a full message snapshot and then drains deltas from a
 * delete head captured just before that snapshot. One mutex runs these two entry points one at a
 * time. Before and after every remote or local step, the current owner is checked again, and any
 * reply whose owner, room or chat ids do not match is rejected.
 */
package ru.ralmeno.app

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The primary constructor takes every dependency, so the server, the clock and the owner source
 * can be swapped out. The secondary constructor wires up the production versions.
 */
internal class ChatLocalCacheAuthoritativeSyncOrchestrator(
    private val runtimeWriter: ChatLocalCacheRuntimeWriter,
    private val remote: Remote,
    private val currentOwnerAppUserId: () -> Long,
    private val clock: () -> Long,
) {
    /**
     * Both entry points hold this lock for their whole run, network calls included. A kotlinx
     * Mutex is not reentrant, so the private helpers below must never call an entry point.
     */
    private val syncMutex = Mutex()

    /**
     * The owner provider yields 0 when no user is cached. Expected owners of 0 or less are
     * rejected up front, so having no user always fails the owner check.
     */
    constructor(context: Context) : this(
        runtimeWriter = ChatLocalCacheRuntimeWriter.get(context.applicationContext),
        remote = ProductionRemote,
        currentOwnerAppUserId = { ApiClient.cachedUser()?.id ?: 0L },
        clock = { System.currentTimeMillis() },
    )

    /**
     * Every server call goes through this seam. ProductionRemote forwards to the API clients, and
     * each call carries the expected owner so replies can be checked against it.
     */
    interface Remote {
        suspend fun fetchRooms(
            expectedOwnerAppUserId: Long,
        ): ChatAuthoritativeInventoryApiClient.RoomsResult

        suspend fun fetchRoomChats(
            expectedOwnerAppUserId: Long,
            roomId: Long,
        ): ChatAuthoritativeInventoryApiClient.RoomChatsResult

        suspend fun fetchMessageSnapshot(
            expectedOwnerAppUserId: Long,
            roomId: Long,
            roomChatId: Long,
        ): ChatAuthoritativeMessageSnapshotApiClient.Result

        suspend fun fetchDeletionDelta(
            expectedOwnerAppUserId: Long,
            roomId: Long,
            roomChatId: Long,
            afterDeleteCursor: Long,
            limit: Int,
        ): ChatDeletionDeltaApiClient.Result
    }

    /**
     * Returns Applied with counts from the invalidation only if the rooms, every group's chat list
     * and the invalidation all succeed. Any failure along the way returns Rejected, and nothing is
     * invalidated unless every fetch succeeded.
     */
    internal suspend fun reconcileCompleteOwnerInventory(
        expectedOwnerAppUserId: Long,
    ): ChatLocalCacheOwnerInventorySyncResult = syncMutex.withLock {
        if (expectedOwnerAppUserId <= 0L) {
            return@withLock inventoryRejected(ERROR_BAD_OWNER)
        }
        if (!isCurrentOwner(expectedOwnerAppUserId)) {
            return@withLock inventoryRejected(ERROR_OWNER_CHANGED)
        }
        // A failure error is passed through as it is; inventoryRejected turns a blank one into the
        // contract error.
        val rooms = when (val result = remote.fetchRooms(expectedOwnerAppUserId)) {
            is ChatAuthoritativeInventoryApiClient.RoomsResult.Failure ->
                return@withLock inventoryRejected(result.error)
            is ChatAuthoritativeInventoryApiClient.RoomsResult.Success -> result.inventory
        }
        if (!isCurrentOwner(expectedOwnerAppUserId)) {
            return@withLock inventoryRejected(ERROR_OWNER_CHANGED)
        }
        // The room list must be for this owner, on inventory version 1 and marked complete. The
        // set is handed to invalidation of everything outside it, so a partial list would make the
        // missing rooms look stale.
        if (
            rooms.ownerAppUserId != expectedOwnerAppUserId ||
            rooms.inventoryVersion != INVENTORY_VERSION ||
            !rooms.roomsComplete
        ) {
            return@withLock inventoryRejected(ERROR_INVALID_SYNC_CONTRACT)
        }

        // An insertion-ordered set, so equal targets are stored once and authoritativeTargets
        // counts distinct entries.
        val targets = linkedSetOf<ChatLocalCacheTarget>()
        for (room in rooms.rooms) {
            if (!isCurrentOwner(expectedOwnerAppUserId)) {
                return@withLock inventoryRejected(ERROR_OWNER_CHANGED)
            }
            // Any room type other than direct or group rejects the whole inventory rather than
            // skipping the room.
            when (room.roomType) {
                // A direct room maps to a single target whose roomChatId is 0.
                ROOM_TYPE_DIRECT -> targets += ChatLocalCacheTarget(
                    ownerAppUserId = expectedOwnerAppUserId,
                    targetType = "direct",
                    roomId = room.roomId,
                    roomChatId = 0L,
                )
                // Each group room needs its own chat-list fetch. One failing room aborts the whole
                // reconcile.
                ROOM_TYPE_GROUP -> {
                    val chats = when (val result = remote.fetchRoomChats(
                        expectedOwnerAppUserId = expectedOwnerAppUserId,
                        roomId = room.roomId,
                    )) {
                        is ChatAuthoritativeInventoryApiClient.RoomChatsResult.Failure ->
                            return@withLock inventoryRejected(result.error)
                        is ChatAuthoritativeInventoryApiClient.RoomChatsResult.Success ->
                            result.inventory
                    }
                    if (!isCurrentOwner(expectedOwnerAppUserId)) {
                        return@withLock inventoryRejected(ERROR_OWNER_CHANGED)
                    }
                    // The chat list must echo the requested roomId as well as the owner, the
                    // version and completeness.
                    if (
                        chats.ownerAppUserId != expectedOwnerAppUserId ||
                        chats.inventoryVersion != INVENTORY_VERSION ||
                        !chats.chatsComplete ||
                        chats.roomId != room.roomId
                    ) {
                        return@withLock inventoryRejected(ERROR_INVALID_SYNC_CONTRACT)
                    }
                    // Inactive chats are left out, so they fall outside the authoritative set
                    // during invalidation.
                    for (chat in chats.chats) {
                        if (chat.isActive) {
                            targets += ChatLocalCacheTarget(
                                ownerAppUserId = expectedOwnerAppUserId,
                                targetType = "room_chat",
                                roomId = room.roomId,
                                roomChatId = chat.roomChatId,
                            )
                        }
                    }
                }
                else -> return@withLock inventoryRejected(ERROR_INVALID_SYNC_CONTRACT)
            }
        }
        if (!isCurrentOwner(expectedOwnerAppUserId)) {
            return@withLock inventoryRejected(ERROR_OWNER_CHANGED)
        }
        val invalidation = runtimeWriter.invalidateTargetsNotInCompleteAuthoritativeSet(
            ownerAppUserId = expectedOwnerAppUserId,
            authoritativeTargets = targets,
        )
        // Checked again after the write, so Applied is never returned for an owner who is no
        // longer current.
        if (!isCurrentOwner(expectedOwnerAppUserId)) {
            return@withLock inventoryRejected(ERROR_OWNER_CHANGED)
        }
        when (invalidation) {
            is ChatLocalCacheAuthoritativeInvalidationResult.Applied ->
                ChatLocalCacheOwnerInventorySyncResult.Applied(
                    authoritativeTargets = targets.size,
                    staleTargetsDeleted = invalidation.staleTargetsDeleted,
                    cachedMessagesDeleted = invalidation.cachedMessagesDeleted,
                    targetStatesDeleted = invalidation.targetStatesDeleted,
                    tombstonesDeleted = invalidation.tombstonesDeleted,
                )
            is ChatLocalCacheAuthoritativeInvalidationResult.Rejected ->
                inventoryRejected(invalidation.error)
        }
    }

    /**
     * Validates the target, then picks a path. With a usable stored cursor it runs DELTA_ONLY;
     * otherwise it does a full rebase (REBASED). Both paths end in drainDeletionDeltas.
     */
    internal suspend fun synchronizeTarget(
        expectedOwnerAppUserId: Long,
        target: ChatLocalCacheTarget,
    ): ChatLocalCacheTargetSyncResult = syncMutex.withLock {
        if (expectedOwnerAppUserId <= 0L) {
            return@withLock targetRejected(ERROR_BAD_OWNER)
        }
        // The target must validate and belong to the expected owner; a target for another owner is
        // invalid_target, not owner_changed.
        if (!target.validate() || target.ownerAppUserId != expectedOwnerAppUserId) {
            return@withLock targetRejected(ERROR_INVALID_TARGET)
        }
        if (!isCurrentOwner(expectedOwnerAppUserId)) {
            return@withLock targetRejected(ERROR_OWNER_CHANGED)
        }
        // Only the integrity flag and targetState are read below, so a limit of 1 keeps this local
        // read small.
        val snapshot = runtimeWriter.readConversationSnapshot(
            target = target,
            limit = 1,
        )
        if (!isCurrentOwner(expectedOwnerAppUserId)) {
            return@withLock targetRejected(ERROR_OWNER_CHANGED)
        }
        val currentState = snapshot?.targetState
        // Only a trusted cursor on delete journal version 1 allows delta-only sync.
        val deltaOnly = snapshot != null &&
            snapshot.integrity == ChatCachedConversationSnapshot.Integrity.CONSISTENT &&
            currentState != null &&
            currentState.deleteCursorTrusted &&
            currentState.deleteJournalVersion == 1
        // The delta path allows one reset recovery. If the server demands a reset, the cursor is
        // dropped and a single rebase follows.
        if (deltaOnly) {
            return@withLock drainDeletionDeltas(
                expectedOwnerAppUserId = expectedOwnerAppUserId,
                target = target,
                initialCursor = checkNotNull(currentState).deleteCursor,
                mode = ChatLocalCacheTargetSyncMode.DELTA_ONLY,
                resetRecoveryAllowed = true,
            )
        }
        // Reached when there is no snapshot, the integrity is not CONSISTENT, the state is
        // missing, the cursor is untrusted or the journal version is other than 1.
        rebaseFromCapturedHead(
            expectedOwnerAppUserId = expectedOwnerAppUserId,
            target = target,
            resetRecoveryAllowed = true,
        )
    }

    /**
     * Captures the server's delete head before taking the message snapshot. Any deletion made
     * after the capture is then replayed by the drain that starts from that head, so none can fall
     * between the snapshot and the cursor.
     */
    private suspend fun rebaseFromCapturedHead(
        expectedOwnerAppUserId: Long,
        target: ChatLocalCacheTarget,
        resetRecoveryAllowed: Boolean,
    ): ChatLocalCacheTargetSyncResult {
        if (!isCurrentOwner(expectedOwnerAppUserId)) return targetRejected(ERROR_OWNER_CHANGED)
        // Cursor 0 with a limit of 1 is a probe: only the page's journal version and head cursor
        // are kept, not its entries.
        val head = when (
            val result = remote.fetchDeletionDelta(
                expectedOwnerAppUserId = expectedOwnerAppUserId,
                roomId = target.roomId,
                roomChatId = target.roomChatId,
                afterDeleteCursor = 0L,
                limit = 1,
            )
        ) {
            is ChatDeletionDeltaApiClient.Result.Failure ->
                return targetRejected(result.error)
            is ChatDeletionDeltaApiClient.Result.ResetRequired -> {
                // A reset reply is also an acceptable head, provided its ids match and its head
                // cursor is not negative; version 1 is assumed for it.
                if (!isExpectedReset(expectedOwnerAppUserId, target, result)) {
                    return targetRejected(ERROR_INVALID_SYNC_CONTRACT)
                }
                CapturedHead(
                    deleteJournalVersion = 1,
                    deleteHeadCursor = result.deleteHeadCursor,
                )
            }
            is ChatDeletionDeltaApiClient.Result.Success -> {
                if (!isExpectedDeltaPage(expectedOwnerAppUserId, target, result.page)) {
                    return targetRejected(ERROR_INVALID_SYNC_CONTRACT)
                }
                CapturedHead(
                    deleteJournalVersion = result.page.deleteJournalVersion,
                    deleteHeadCursor = result.page.deleteHeadCursor,
                )
            }
        }
        if (!isCurrentOwner(expectedOwnerAppUserId)) return targetRejected(ERROR_OWNER_CHANGED)
        return rebaseUsingCapturedHead(
            expectedOwnerAppUserId = expectedOwnerAppUserId,
            target = target,
            capturedHead = head,
            resetRecoveryAllowed = resetRecoveryAllowed,
        )
    }

    /**
     * Fetches the full message snapshot, checks that it is for this owner, room and chat, and
     * rebases the local target onto it with the captured head. It then drains deltas from that
     * head and reports mode REBASED.
     */
    private suspend fun rebaseUsingCapturedHead(
        expectedOwnerAppUserId: Long,
        target: ChatLocalCacheTarget,
        capturedHead: CapturedHead,
        resetRecoveryAllowed: Boolean,
    ): ChatLocalCacheTargetSyncResult {
        val snapshot = when (
            val result = remote.fetchMessageSnapshot(
                expectedOwnerAppUserId = expectedOwnerAppUserId,
                roomId = target.roomId,
                roomChatId = target.roomChatId,
            )
        ) {
            is ChatAuthoritativeMessageSnapshotApiClient.Result.Failure ->
                return targetRejected(result.error)
            is ChatAuthoritativeMessageSnapshotApiClient.Result.Success -> result.snapshot
        }
        if (!isCurrentOwner(expectedOwnerAppUserId)) return targetRejected(ERROR_OWNER_CHANGED)
        if (
            snapshot.ownerAppUserId != expectedOwnerAppUserId ||
            snapshot.roomId != target.roomId ||
            snapshot.roomChatId != target.roomChatId
        ) {
            return targetRejected(ERROR_INVALID_SYNC_CONTRACT)
        }
        // The clock is clamped to at least 1, so a clock reading 0 or a negative value stores 1.
        // The same value is used for both serverSeenAt and cacheUpdatedAt.
        val now = clock().coerceAtLeast(1L)
        if (!isCurrentOwner(expectedOwnerAppUserId)) return targetRejected(ERROR_OWNER_CHANGED)
        // Replaces the cached conversation with the snapshot and records the captured journal
        // version and head cursor as the new deletion baseline.
        val rebase = runtimeWriter.rebaseTarget(
            target = target,
            messages = snapshot.messages,
            hasMoreOlder = snapshot.hasMoreOlder,
            pinnedMessage = snapshot.pinnedMessage,
            serverSeenAt = now,
            cacheUpdatedAt = now,
            deleteJournalVersion = capturedHead.deleteJournalVersion,
            deleteHeadCursor = capturedHead.deleteHeadCursor,
        )
        if (!isCurrentOwner(expectedOwnerAppUserId)) return targetRejected(ERROR_OWNER_CHANGED)
        if (rebase is ChatLocalCacheTargetRebaseResult.Rejected) {
            return targetRejected(rebase.error)
        }
        return drainDeletionDeltas(
            expectedOwnerAppUserId = expectedOwnerAppUserId,
            target = target,
            initialCursor = capturedHead.deleteHeadCursor,
            mode = ChatLocalCacheTargetSyncMode.REBASED,
            resetRecoveryAllowed = resetRecoveryAllowed,
        )
    }

    /**
     * Fetches pages of up to DELETE_DELTA_LIMIT deletions from currentCursor and applies each one
     * locally, summing pages, tombstones and deleted messages across pages. It stops with Applied
     * once a page reports no more deletions.
     */
    private suspend fun drainDeletionDeltas(
        expectedOwnerAppUserId: Long,
        target: ChatLocalCacheTarget,
        initialCursor: Long,
        mode: ChatLocalCacheTargetSyncMode,
        resetRecoveryAllowed: Boolean,
    ): ChatLocalCacheTargetSyncResult {
        var currentCursor = initialCursor
        var pages = 0
        var tombstones = 0
        var cachedMessagesDeleted = 0

        while (true) {
            if (!isCurrentOwner(expectedOwnerAppUserId)) {
                return targetRejected(ERROR_OWNER_CHANGED)
            }
            val result = remote.fetchDeletionDelta(
                expectedOwnerAppUserId = expectedOwnerAppUserId,
                roomId = target.roomId,
                roomChatId = target.roomChatId,
                afterDeleteCursor = currentCursor,
                limit = DELETE_DELTA_LIMIT,
            )
            if (!isCurrentOwner(expectedOwnerAppUserId)) {
                return targetRejected(ERROR_OWNER_CHANGED)
            }
            when (result) {
                is ChatDeletionDeltaApiClient.Result.Failure ->
                    return targetRejected(result.error)
                is ChatDeletionDeltaApiClient.Result.ResetRequired -> {
                    // Bounds reset recovery. The paths are drain(allowed) → reset → rebase(not
                    // allowed) → drain, and a second reset then returns delete_cursor_reset_loop.
                    // One call therefore performs at most two snapshot rebases.
                    if (!resetRecoveryAllowed) {
                        return targetRejected(ERROR_DELETE_CURSOR_RESET_LOOP)
                    }
                    if (!isExpectedReset(expectedOwnerAppUserId, target, result)) {
                        return targetRejected(ERROR_INVALID_SYNC_CONTRACT)
                    }
                    // The reset's head cursor becomes the new baseline, and a fresh snapshot
                    // replaces the cached messages.
                    return rebaseUsingCapturedHead(
                        expectedOwnerAppUserId = expectedOwnerAppUserId,
                        target = target,
                        capturedHead = CapturedHead(
                            deleteJournalVersion = 1,
                            deleteHeadCursor = result.deleteHeadCursor,
                        ),
                        resetRecoveryAllowed = false,
                    )
                }
                is ChatDeletionDeltaApiClient.Result.Success -> {
                    val page = result.page
                    // Pages must chain: each page's afterDeleteCursor must equal the cursor that
                    // was requested, and only journal version 1 is accepted here.
                    if (
                        !isExpectedDeltaPage(expectedOwnerAppUserId, target, page) ||
                        page.deleteJournalVersion != 1 ||
                        page.afterDeleteCursor != currentCursor
                    ) {
                        return targetRejected(ERROR_INVALID_SYNC_CONTRACT)
                    }
                    if (!isCurrentOwner(expectedOwnerAppUserId)) {
                        return targetRejected(ERROR_OWNER_CHANGED)
                    }
                    // The writer, not the page, decides the next cursor; its counts feed the
                    // running totals.
                    val apply = runtimeWriter.applyDeletionDelta(
                        target = target,
                        page = page,
                    )
                    val applied = when (apply) {
                        is ChatLocalCacheDeletionDeltaApplyResult.Applied -> apply
                        is ChatLocalCacheDeletionDeltaApplyResult.Rejected ->
                            return targetRejected(apply.error)
                    }
                    if (!isCurrentOwner(expectedOwnerAppUserId)) {
                        return targetRejected(ERROR_OWNER_CHANGED)
                    }

                    pages += 1
                    tombstones += applied.tombstonesWritten
                    cachedMessagesDeleted += applied.cachedMessagesDeleted
                    // Requires progress while more pages remain. For example, with current 500, a
                    // next cursor of 500 or 480 together with hasMoreDeletions is rejected instead
                    // of looping forever. A final page may leave the cursor at 500.
                    if (
                        page.hasMoreDeletions &&
                        applied.nextDeleteCursor <= currentCursor
                    ) {
                        return targetRejected(ERROR_INVALID_SYNC_CONTRACT)
                    }
                    currentCursor = applied.nextDeleteCursor
                    // The last cursor applied is reported as finalDeleteCursor.
                    if (!page.hasMoreDeletions) {
                        return ChatLocalCacheTargetSyncResult.Applied(
                            mode = mode,
                            deletionPagesApplied = pages,
                            tombstonesWritten = tombstones,
                            cachedMessagesDeleted = cachedMessagesDeleted,
                            finalDeleteCursor = currentCursor,
                        )
                    }
                }
            }
        }
    }

    /**
     * Checks only the ids. The drain loop adds its own version and cursor checks, while the head
     * probe takes the version as it is.
     */
    private fun isExpectedDeltaPage(
        expectedOwnerAppUserId: Long,
        target: ChatLocalCacheTarget,
        page: ChatDeletionDeltaApiClient.DeltaPage,
    ): Boolean = page.ownerAppUserId == expectedOwnerAppUserId &&
        page.roomId == target.roomId &&
        page.roomChatId == target.roomChatId

    /**
     * Besides matching ids, the reset's head cursor must not be negative, because it becomes the
     * next baseline.
     */
    private fun isExpectedReset(
        expectedOwnerAppUserId: Long,
        target: ChatLocalCacheTarget,
        reset: ChatDeletionDeltaApiClient.Result.ResetRequired,
    ): Boolean = reset.ownerAppUserId == expectedOwnerAppUserId &&
        reset.roomId == target.roomId &&
        reset.roomChatId == target.roomChatId &&
        reset.deleteHeadCursor >= 0L

    /**
     * The provider is called fresh each time, so a sign-out or account switch during a suspended
     * call shows up at the next check.
     */
    private fun isCurrentOwner(expectedOwnerAppUserId: Long): Boolean =
        currentOwnerAppUserId.invoke() == expectedOwnerAppUserId

    /**
     * ifBlank also treats whitespace-only errors as blank, so every Rejected carries a non-blank
     * code.
     */
    private fun inventoryRejected(error: String) =
        ChatLocalCacheOwnerInventorySyncResult.Rejected(
            error.ifBlank { ERROR_INVALID_SYNC_CONTRACT },
        )

    private fun targetRejected(error: String) =
        ChatLocalCacheTargetSyncResult.Rejected(
            error.ifBlank { ERROR_INVALID_SYNC_CONTRACT },
        )

    /**
     * The journal version and head cursor captured before a snapshot. They are stored by the
     * rebase and used as the starting cursor for the drain that follows.
     */
    private data class CapturedHead(
        val deleteJournalVersion: Int,
        val deleteHeadCursor: Long,
    )

    private object ProductionRemote : Remote {
        override suspend fun fetchRooms(
            expectedOwnerAppUserId: Long,
        ) = ChatAuthoritativeInventoryApiClient.fetchRooms(
            expectedOwnerAppUserId,
        )

        override suspend fun fetchRoomChats(
            expectedOwnerAppUserId: Long,
            roomId: Long,
        ) = ChatAuthoritativeInventoryApiClient.fetchRoomChats(
            expectedOwnerAppUserId = expectedOwnerAppUserId,
            roomId = roomId,
        )

        // Adapts the passive snapshot client. Its Success and Failure are mapped onto the
        // authoritative Result types, with the snapshot and the error passed through unchanged.
        override suspend fun fetchMessageSnapshot(
            expectedOwnerAppUserId: Long,
            roomId: Long,
            roomChatId: Long,
        ): ChatAuthoritativeMessageSnapshotApiClient.Result =
            when (
                val result = ChatPassiveMessageSnapshotApiClient.fetch(
                    expectedOwnerAppUserId,
                    roomId,
                    roomChatId,
                    0L,
                )
            ) {
                is ChatPassiveMessageSnapshotApiClient.Result.Success ->
                    ChatAuthoritativeMessageSnapshotApiClient.Result.Success(
                        result.snapshot,
                    )
                is ChatPassiveMessageSnapshotApiClient.Result.Failure ->
                    ChatAuthoritativeMessageSnapshotApiClient.Result.Failure(result.error)
            }

        override suspend fun fetchDeletionDelta(
            expectedOwnerAppUserId: Long,
            roomId: Long,
            roomChatId: Long,
            afterDeleteCursor: Long,
            limit: Int,
        ) = ChatDeletionDeltaApiClient.fetch(
            expectedOwnerAppUserId = expectedOwnerAppUserId,
            roomId = roomId,
            roomChatId = roomChatId,
            afterDeleteCursor = afterDeleteCursor,
            limit = limit,
        )
    }

    /**
     * The room-type strings must match those the server returns. INVENTORY_VERSION is required on
     * both room and chat inventories.
     */
    private companion object {
        const val ROOM_TYPE_DIRECT = "direct"
        const val ROOM_TYPE_GROUP = "group"
        const val INVENTORY_VERSION = 1
        /**
         * The page size used while draining; the head probe uses 1 instead.
         */
        const val DELETE_DELTA_LIMIT = 200
        const val ERROR_BAD_OWNER = "bad_owner"
        const val ERROR_OWNER_CHANGED = "owner_changed"
        const val ERROR_INVALID_TARGET = "invalid_target"
        const val ERROR_INVALID_SYNC_CONTRACT =
            "invalid_authoritative_sync_contract"
        const val ERROR_DELETE_CURSOR_RESET_LOOP = "delete_cursor_reset_loop"
    }
}
