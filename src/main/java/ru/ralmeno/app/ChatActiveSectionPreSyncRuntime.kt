/*
 * Gates and forwards chat pre-sync events to one scheduler per signed-in owner and coroutine
 * scope, and waits for a target's pending work to settle. start creates and activates the
 * scheduler, then installs it as the single activeState. The request methods and
 * awaitTargetQuiescence read that state under the lock, then recheck the owner and the foreground
 * snapshot before they call the scheduler. Factory calls, activation and stops always run outside
 * the lock, so a state change can land between steps; the code therefore checks again whether
 * activeState is still the same instance.
 */
package ru.ralmeno.app

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class ChatActiveSectionPreSyncRuntime(
    private val schedulerFactory: SchedulerFactory,
    private val foregroundSnapshotProvider: () -> ChatForegroundState.Snapshot,
    private val currentOwnerAppUserId: () -> Long,
) {
    /**
     * With no cached user the owner id is 0. Every event then fails the owner check and detaches
     * the active scheduler.
     */
    internal constructor() : this(
        schedulerFactory = SchedulerFactory { context, callerScope ->
            ProductionSchedulerHandle(ChatActiveSectionPreSyncScheduler(context, callerScope))
        },
        foregroundSnapshotProvider = { ChatForegroundState.snapshot() },
        currentOwnerAppUserId = { ApiClient.cachedUser()?.id ?: 0L },
    )

    /**
     * Guards only activeState. Schedulers are built, activated and stopped outside it.
     */
    private val lock = Any()

    private data class ActiveState(
        val ownerAppUserId: Long,
        val callerScope: CoroutineScope,
        val scheduler: SchedulerHandle,
    )

    /**
     * Null means inactive. Each state is replaced as a whole and compared by identity, so a copy
     * with equal fields does not count as the same state.
     */
    private var activeState: ActiveState? = null

    internal fun start(context: Context, callerScope: CoroutineScope, ownerAppUserId: Long) {
        // A non-positive owner acts as sign-out and tears down any running scheduler.
        if (ownerAppUserId <= 0L) {
            stop()
            return
        }

        // Calling start again with the same owner and scope is a no-op and keeps the running
        // scheduler.
        synchronized(lock) {
            val current = activeState
            if (
                current != null &&
                current.ownerAppUserId == ownerAppUserId &&
                current.callerScope == callerScope
            ) {
                return
            }
        }

        // Built and activated before taking the lock. A concurrent start can install the same
        // owner and scope meanwhile, which the second check below detects.
        val created = schedulerFactory.create(context.applicationContext, callerScope)
        created.activateOwner(ownerAppUserId)
        var discardCreated = false
        var oldActive: SchedulerHandle? = null
        synchronized(lock) {
            val current = activeState
            if (
                current != null &&
                current.ownerAppUserId == ownerAppUserId &&
                current.callerScope == callerScope
            ) {
                // Another caller won the race, so this fresh scheduler is discarded and the
                // installed one is kept.
                discardCreated = true
            } else {
                oldActive = current?.scheduler
                activeState = ActiveState(
                    ownerAppUserId = ownerAppUserId,
                    callerScope = callerScope,
                    scheduler = created,
                )
            }
        }

        // Both stops run after the lock is released.
        if (discardCreated) {
            created.stop()
        }
        oldActive?.stop()
    }

    internal fun stop() {
        val oldActive = synchronized(lock) {
            val current = activeState
            activeState = null
            current?.scheduler
        }
        oldActive?.stop()
    }

    internal fun requestMessageNew(
        roomId: Long,
        roomChatId: Long,
        messageId: Long,
    ): ChatActiveSectionPreSyncEventResult {
        // A positive messageId gives a key such as "message_new:42". When messageId is 0 or less
        // the key is null and the request goes ahead without one.
        return requestTargetEvent(
            roomId = roomId,
            roomChatId = roomChatId,
            eventKey = "message_new:${messageId}".takeIf { messageId > 0L },
        )
    }

    internal fun requestMessageDelete(
        roomId: Long,
        roomChatId: Long,
        messageId: Long,
    ): ChatActiveSectionPreSyncEventResult {
        return requestTargetEvent(
            roomId = roomId,
            roomChatId = roomChatId,
            eventKey = "message_delete:${messageId}".takeIf { messageId > 0L },
        )
    }

    internal suspend fun awaitTargetQuiescence(
        expectedOwnerAppUserId: Long,
        target: ChatLocalCacheTarget,
    ): ChatActiveSectionPreSyncAwaitResult {
        // Input checks come before any state lookup, so bad input is rejected even while inactive.
        if (expectedOwnerAppUserId <= 0L) {
            return awaitRejected(ERROR_BAD_OWNER)
        }
        if (!target.validate() || target.ownerAppUserId != expectedOwnerAppUserId) {
            return awaitRejected(ERROR_INVALID_TARGET)
        }
        if (target.targetType == "room_chat" && target.roomChatId <= 0L) {
            return awaitRejected(ERROR_INVALID_TARGET)
        }

        // When nothing is running there is nothing to wait for, so this returns NotPending rather
        // than Rejected.
        val state = synchronized(lock) { activeState }
            ?: return ChatActiveSectionPreSyncAwaitResult.NotPending
        if (state.ownerAppUserId != expectedOwnerAppUserId) {
            return awaitRejected(ERROR_OWNER_CHANGED)
        }
        if (currentOwnerAppUserId() != expectedOwnerAppUserId) {
            return awaitRejected(ERROR_OWNER_CHANGED)
        }

        // This call may suspend for a while; the owner and the runtime can change before it
        // returns, so both are checked again afterwards.
        val result = state.scheduler.awaitTargetQuiescence(expectedOwnerAppUserId, target)
        if (currentOwnerAppUserId() != expectedOwnerAppUserId) {
            return awaitRejected(ERROR_OWNER_CHANGED)
        }
        if (synchronized(lock) { activeState !== state }) {
            // When the runtime was replaced, a Rejected from the scheduler passes through
            // unchanged. Any other result becomes runtime_changed.
            return result as? ChatActiveSectionPreSyncAwaitResult.Rejected
                ?: awaitRejected(ERROR_RUNTIME_CHANGED)
        }
        return result
    }

    private fun requestTargetEvent(
        roomId: Long,
        roomChatId: Long,
        eventKey: String?,
    ): ChatActiveSectionPreSyncEventResult {
        // roomChatId 0 is allowed and means a direct chat. Only negative values are rejected.
        if (roomId <= 0L) {
            return rejected(ERROR_BAD_ROOM_ID)
        }
        if (roomChatId < 0L) {
            return rejected(ERROR_BAD_ROOM_CHAT_ID)
        }
        val state = synchronized(lock) { activeState }
            ?: return ChatActiveSectionPreSyncEventResult.InactiveIgnored
        val currentOwnerId = currentOwnerAppUserId()
        if (currentOwnerId <= 0L || currentOwnerId != state.ownerAppUserId) {
            // A state whose owner no longer matches is torn down, but only if no newer state has
            // replaced it.
            detachIfCurrent(state)
            return rejected(ERROR_OWNER_CHANGED)
        }
        val snapshot = foregroundSnapshotProvider()
        if (!snapshot.appInForeground || !snapshot.chatLayerVisible) {
            return ChatActiveSectionPreSyncEventResult.InactiveIgnored
        }
        // The chat the user is looking at already shows live data. For example, snapshot room 5
        // with chat 0 ignores an event for room 5 with chat 0.
        if (
            snapshot.activeRoomId == roomId &&
            snapshot.activeRoomChatId == roomChatId
        ) {
            return ChatActiveSectionPreSyncEventResult.ActiveTargetIgnored
        }
        val target = ChatLocalCacheTarget(
            ownerAppUserId = state.ownerAppUserId,
            targetType = if (roomChatId == 0L) "direct" else "room_chat",
            roomId = roomId,
            roomChatId = roomChatId,
        )
        if (!target.validate()) {
            return rejected(ERROR_INVALID_TARGET)
        }
        // Last check before the call. If a stop or start happened while the snapshot was read,
        // this state's scheduler is not used.
        if (synchronized(lock) { activeState !== state }) {
            return ChatActiveSectionPreSyncEventResult.InactiveIgnored
        }
        return ChatActiveSectionPreSyncEventResult.Scheduled(
            state.scheduler.request(state.ownerAppUserId, target, eventKey)
        )
    }

    /**
     * Comparing by identity ensures that a state installed later by a concurrent start is never
     * stopped here.
     */
    private fun detachIfCurrent(expected: ActiveState) {
        val oldActive = synchronized(lock) {
            if (activeState === expected) {
                activeState = null
                expected.scheduler
            } else {
                null
            }
        }
        oldActive?.stop()
    }

    private fun rejected(error: String): ChatActiveSectionPreSyncEventResult.Rejected =
        ChatActiveSectionPreSyncEventResult.Rejected(error)

    private fun awaitRejected(error: String): ChatActiveSectionPreSyncAwaitResult.Rejected =
        ChatActiveSectionPreSyncAwaitResult.Rejected(error)

    /**
     * Lets tests inject schedulers; the default constructor wraps the production scheduler.
     */
    internal fun interface SchedulerFactory {
        fun create(context: Context, callerScope: CoroutineScope): SchedulerHandle
    }

    internal interface SchedulerHandle {
        fun activateOwner(ownerAppUserId: Long)
        fun stop()
        fun request(
            expectedOwnerAppUserId: Long,
            target: ChatLocalCacheTarget,
            eventKey: String?,
        ): ChatActiveSectionPreSyncScheduleResult

        /**
         * Handles that don't override this report NotPending.
         */
        suspend fun awaitTargetQuiescence(
            expectedOwnerAppUserId: Long,
            target: ChatLocalCacheTarget,
        ): ChatActiveSectionPreSyncAwaitResult = ChatActiveSectionPreSyncAwaitResult.NotPending
    }

    /**
     * Adapts the production scheduler to the handle interface without changing behaviour.
     */
    private class ProductionSchedulerHandle(
        private val scheduler: ChatActiveSectionPreSyncScheduler,
    ) : SchedulerHandle {
        override fun activateOwner(ownerAppUserId: Long) {
            scheduler.activateOwner(ownerAppUserId)
        }

        override fun stop() {
            scheduler.stop()
        }

        override fun request(
            expectedOwnerAppUserId: Long,
            target: ChatLocalCacheTarget,
            eventKey: String?,
        ): ChatActiveSectionPreSyncScheduleResult {
            return scheduler.request(expectedOwnerAppUserId, target, eventKey)
        }

        override suspend fun awaitTargetQuiescence(
            expectedOwnerAppUserId: Long,
            target: ChatLocalCacheTarget,
        ): ChatActiveSectionPreSyncAwaitResult {
            return scheduler.awaitTargetQuiescence(expectedOwnerAppUserId, target)
        }
    }

    private companion object {
        /**
         * These codes are carried as strings inside Rejected results.
         */
        const val ERROR_BAD_OWNER = "bad_owner"
        const val ERROR_BAD_ROOM_ID = "bad_room_id"
        const val ERROR_BAD_ROOM_CHAT_ID = "bad_room_chat_id"
        const val ERROR_INVALID_TARGET = "invalid_target"
        const val ERROR_OWNER_CHANGED = "owner_changed"
        const val ERROR_RUNTIME_CHANGED = "runtime_changed"
    }
}
