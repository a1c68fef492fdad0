/*
 * Applies a realtime delete event to the local chat cache as a confirmed delete, and provides a
 * barrier the caller can await afterward. Both paths require a positive expected owner that still
 * equals the current owner, so events arriving after the signed-in user changes are rejected. The
 * target that enqueueRealtimeDelete returns is the one awaitPriorWrites expects back.
 */
package ru.ralmeno.app

import android.content.Context
import java.util.concurrent.CancellationException

internal class ChatRealtimeDeleteCacheCoordinator(
    private val runtimeWriter: ChatLocalCacheRuntimeWriter,
    private val currentOwnerAppUserId: () -> Long,
    private val clock: () -> Long,
) {
    /**
     * With no cached user the owner reads as 0, which never equals a valid expected owner, so
     * every call then returns owner_changed.
     */
    constructor(context: Context) : this(
        runtimeWriter = ChatLocalCacheRuntimeWriter.get(context.applicationContext),
        currentOwnerAppUserId = { ApiClient.cachedUser()?.id ?: 0L },
        clock = System::currentTimeMillis,
    )

    internal fun enqueueRealtimeDelete(
        expectedOwnerAppUserId: Long,
        roomId: Long,
        roomChatId: Long,
        messageId: Long,
    ): ChatRealtimeDeleteCacheEnqueueResult {
        // Owner checks run before the id checks, so a bad owner is reported even when the ids are
        // also invalid.
        if (expectedOwnerAppUserId <= 0L) {
            return ChatRealtimeDeleteCacheEnqueueResult.Rejected(ERROR_BAD_OWNER)
        }
        if (currentOwnerAppUserId() != expectedOwnerAppUserId) {
            return ChatRealtimeDeleteCacheEnqueueResult.Rejected(ERROR_OWNER_CHANGED)
        }
        if (roomId <= 0L) {
            return ChatRealtimeDeleteCacheEnqueueResult.Rejected(ERROR_BAD_ROOM_ID)
        }
        // A roomChatId of 0 selects a direct target and a positive value selects a room chat
        // target; only negative values are rejected here.
        if (roomChatId < 0L) {
            return ChatRealtimeDeleteCacheEnqueueResult.Rejected(ERROR_BAD_ROOM_CHAT_ID)
        }
        if (messageId <= 0L) {
            return ChatRealtimeDeleteCacheEnqueueResult.Rejected(ERROR_BAD_MESSAGE_ID)
        }
        val target = ChatLocalCacheTarget(
            ownerAppUserId = expectedOwnerAppUserId,
            targetType = if (roomChatId == 0L) "direct" else "room_chat",
            roomId = roomId,
            roomChatId = roomChatId,
        )
        // The target gets its own validation on top of the per-argument checks, and its failures
        // are reported as invalid_target.
        if (!target.validate()) {
            return ChatRealtimeDeleteCacheEnqueueResult.Rejected(ERROR_INVALID_TARGET)
        }

        runtimeWriter.applyConfirmedDelete(
            target = target,
            messageId = messageId,
            deletedAt = clock().coerceAtLeast(1L),
            source = "realtime",
        )
        return ChatRealtimeDeleteCacheEnqueueResult.Enqueued(target)
    }

    internal suspend fun awaitPriorWrites(
        expectedOwnerAppUserId: Long,
        target: ChatLocalCacheTarget,
    ): ChatRealtimeDeleteCacheBarrierResult {
        if (expectedOwnerAppUserId <= 0L) {
            return ChatRealtimeDeleteCacheBarrierResult.Rejected(ERROR_BAD_OWNER)
        }
        // The target must belong to the expected owner, so a target built for one user cannot pass
        // the barrier under another.
        if (!target.validate() || target.ownerAppUserId != expectedOwnerAppUserId) {
            return ChatRealtimeDeleteCacheBarrierResult.Rejected(ERROR_INVALID_TARGET)
        }
        if (currentOwnerAppUserId() != expectedOwnerAppUserId) {
            return ChatRealtimeDeleteCacheBarrierResult.Rejected(ERROR_OWNER_CHANGED)
        }
        try {
            // The one-row snapshot is discarded, and only whether the read finishes without
            // throwing matters. Cancellation and VirtualMachineError propagate, and any other
            // failure maps to cache_barrier_failed.
            runtimeWriter.readConversationSnapshot(target = target, limit = 1)
        } catch (error: CancellationException) {
            throw error
        } catch (error: VirtualMachineError) {
            throw error
        } catch (error: Throwable) {
            return ChatRealtimeDeleteCacheBarrierResult.Rejected(ERROR_CACHE_BARRIER_FAILED)
        }
        // The owner is checked again because it can change while the suspending read runs.
        return if (currentOwnerAppUserId() != expectedOwnerAppUserId) {
            ChatRealtimeDeleteCacheBarrierResult.Rejected(ERROR_OWNER_CHANGED)
        } else {
            ChatRealtimeDeleteCacheBarrierResult.Passed
        }
    }

    private companion object {
        const val ERROR_BAD_OWNER = "bad_owner"
        const val ERROR_BAD_ROOM_ID = "bad_room_id"
        const val ERROR_BAD_ROOM_CHAT_ID = "bad_room_chat_id"
        const val ERROR_BAD_MESSAGE_ID = "bad_message_id"
        const val ERROR_INVALID_TARGET = "invalid_target"
        const val ERROR_OWNER_CHANGED = "owner_changed"
        const val ERROR_CACHE_BARRIER_FAILED = "cache_barrier_failed"
    }
}
