/*
 * Serializes every local chat cache change that goes through this coordinator behind one coroutine
 * mutex. Covered changes are message upserts, snapshot and older-page writes, pinned-state
 * updates, tombstones, deletion-delta pages, target rebases and authoritative-set invalidations.
 * Each entry point checks its arguments before locking and returns 0, false or a Rejected result
 * without touching the store when they fail. Inside the lock, API messages become cached records
 * through the message codec and go to exactly one store call. Where the store returns an atomic
 * write result, it is mapped to this class's result type.
 */
package ru.ralmeno.app

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the serialized cache writes: message writes, tombstones and
 * target-state rebases are never interleaved.
 */
class ChatLocalCacheWriteCoordinator(
    private val store: ChatLocalCacheStore,
) {
    /**
     * A single lock per coordinator instance, so writes are only serialized against other calls
     * made through this same instance.
     */
    private val writeMutex = Mutex()

    suspend fun writeConfirmedMessages(
        target: ChatLocalCacheTarget,
        messages: List<ChatNativeApiClient.Message>,
        serverSeenAt: Long,
        cacheUpdatedAt: Long = serverSeenAt,
    ): Int {
        // Checked before locking so invalid calls return at once instead of queueing behind other
        // writes.
        if (!target.isValid(serverSeenAt, cacheUpdatedAt)) return 0
        return writeMutex.withLock {
            val records = encodeMessages(target, messages, serverSeenAt, cacheUpdatedAt)
            // The codec can drop messages, so when none survive the store is not called and 0 is
            // returned; otherwise the result is the store's count.
            if (records.isEmpty()) 0 else store.upsertMessages(target, records)
        }
    }

    suspend fun writeLatestSnapshot(
        target: ChatLocalCacheTarget,
        messages: List<ChatNativeApiClient.Message>,
        hasMoreOlder: Boolean,
        pinnedMessage: ChatNativeApiClient.PinnedMessage?,
        serverSeenAt: Long,
        cacheUpdatedAt: Long = serverSeenAt,
    ): SnapshotWriteResult {
        if (!target.isValid(serverSeenAt, cacheUpdatedAt)) return SnapshotWriteResult(0, false)
        return writeMutex.withLock {
            val records = encodeMessages(target, messages, serverSeenAt, cacheUpdatedAt)
            // Called even when records is empty, so an empty page still updates hasMoreOlder and
            // the pinned state; no pinned message is stored as id 0 with empty author and text.
            store.writeLatestSnapshotAtomically(
                target = target,
                records = records,
                serverSeenAt = serverSeenAt,
                cacheUpdatedAt = cacheUpdatedAt,
                hasMoreOlder = hasMoreOlder,
                pinnedMessageId = pinnedMessage?.id ?: 0L,
                pinnedMessageSenderName = pinnedMessage?.author.orEmpty(),
                pinnedMessageContent = pinnedMessage?.text.orEmpty(),
            ).toSnapshotWriteResult()
        }
    }

    suspend fun writeOlderPage(
        target: ChatLocalCacheTarget,
        messages: List<ChatNativeApiClient.Message>,
        hasMoreOlder: Boolean,
        serverSeenAt: Long,
        cacheUpdatedAt: Long = serverSeenAt,
    ): SnapshotWriteResult {
        if (!target.isValid(serverSeenAt, cacheUpdatedAt)) return SnapshotWriteResult(0, false)
        return writeMutex.withLock {
            val records = encodeMessages(target, messages, serverSeenAt, cacheUpdatedAt)
            // Same as the snapshot path but with no pinned state, and the store decides how the
            // older page merges with cached rows.
            store.writeOlderPageAtomically(target, records, serverSeenAt, cacheUpdatedAt, hasMoreOlder)
                .toSnapshotWriteResult()
        }
    }

    suspend fun writePinnedState(
        target: ChatLocalCacheTarget,
        pinnedMessage: ChatNativeApiClient.PinnedMessage?,
        cacheUpdatedAt: Long,
    ): Boolean {
        // Pinned updates carry no serverSeenAt, so only the target and a positive cacheUpdatedAt
        // are required.
        if (!target.validate() || cacheUpdatedAt <= 0L) return false
        return writeMutex.withLock {
            store.updatePinnedState(
                target,
                pinnedMessage?.id ?: 0L,
                pinnedMessage?.author.orEmpty(),
                pinnedMessage?.text.orEmpty(),
                cacheUpdatedAt,
            )
        }
    }

    suspend fun applyConfirmedDelete(
        target: ChatLocalCacheTarget,
        messageId: Long,
        deletedAt: Long,
        source: String,
    ): Boolean {
        // The source must be one of three exact literals, and the tombstone's identity fields are
        // copied from the target.
        if (!target.validate() || messageId <= 0L || deletedAt <= 0L || !source.isAllowedDeleteSource) return false
        return writeMutex.withLock {
            store.applyTombstone(
                ChatMessageTombstone(
                    ownerAppUserId = target.ownerAppUserId,
                    targetType = target.targetType,
                    roomId = target.roomId,
                    roomChatId = target.roomChatId,
                    messageId = messageId,
                    deletedAt = deletedAt,
                    source = source,
                ),
            )
        }
    }

    internal suspend fun applyDeletionDelta(
        target: ChatLocalCacheTarget,
        page: ChatDeletionDeltaApiClient.DeltaPage,
    ): ChatLocalCacheDeletionDeltaApplyResult {
        // A page for another owner, room or journal version, or with inconsistent cursors, is
        // rejected before the lock is taken.
        if (!target.validate() || !page.isBasicallyValidFor(target)) {
            return ChatLocalCacheDeletionDeltaApplyResult.Rejected(ERROR_INVALID_DELETE_DELTA_PAGE)
        }
        return writeMutex.withLock {
            store.applyDeletionDeltaAtomically(target, page)
        }
    }

    internal suspend fun rebaseTarget(
        target: ChatLocalCacheTarget,
        messages: List<ChatNativeApiClient.Message>,
        hasMoreOlder: Boolean,
        pinnedMessage: ChatNativeApiClient.PinnedMessage?,
        serverSeenAt: Long,
        cacheUpdatedAt: Long,
        deleteJournalVersion: Int,
        deleteHeadCursor: Long,
    ): ChatLocalCacheTargetRebaseResult {
        // Zero is allowed for deleteHeadCursor but not for the timestamps, and only journal
        // version 1 is accepted.
        if (
            !target.validate() ||
            serverSeenAt <= 0L ||
            cacheUpdatedAt <= 0L ||
            deleteJournalVersion != 1 ||
            deleteHeadCursor < 0L
        ) {
            return ChatLocalCacheTargetRebaseResult.Rejected(ERROR_INVALID_TARGET_REBASE)
        }
        return writeMutex.withLock {
            val records = encodeMessages(target, messages, serverSeenAt, cacheUpdatedAt)
            // Rebase is all-or-nothing: 5 messages that yield 4 records are rejected instead of
            // rebasing onto a partial set, while an empty message list passes and rebases the
            // target with no records.
            if (messages.isNotEmpty() && records.size != messages.size) {
                ChatLocalCacheTargetRebaseResult.Rejected(ERROR_INVALID_TARGET_REBASE)
            } else {
                store.rebaseTargetAtomically(
                    target = target,
                    records = records,
                    hasMoreOlder = hasMoreOlder,
                    pinnedMessageId = pinnedMessage?.id ?: 0L,
                    pinnedAuthor = pinnedMessage?.author.orEmpty(),
                    pinnedText = pinnedMessage?.text.orEmpty(),
                    serverSeenAt = serverSeenAt,
                    cacheUpdatedAt = cacheUpdatedAt,
                    deleteJournalVersion = deleteJournalVersion,
                    deleteHeadCursor = deleteHeadCursor,
                )
            }
        }
    }

    internal suspend fun invalidateTargetsNotInCompleteAuthoritativeSet(
        ownerAppUserId: Long,
        authoritativeTargets: Set<ChatLocalCacheTarget>,
    ): ChatLocalCacheAuthoritativeInvalidationResult {
        // Every target must be valid and belong to this owner; an empty set passes this check.
        if (ownerAppUserId <= 0L || authoritativeTargets.any { !it.validate() || it.ownerAppUserId != ownerAppUserId }) {
            return ChatLocalCacheAuthoritativeInvalidationResult.Rejected(
                ERROR_INVALID_AUTHORITATIVE_TARGET_SET,
            )
        }
        // toSet builds a new set before the lock wait, so later changes to the caller's set do not
        // reach the store call.
        val snapshot = authoritativeTargets.toSet()
        return writeMutex.withLock {
            store.invalidateTargetsNotInCompleteAuthoritativeSetAtomically(
                ownerAppUserId = ownerAppUserId,
                authoritativeTargets = snapshot,
            )
        }
    }

    /**
     * Message order is kept; messages the codec returns null for are silently skipped.
     */
    private fun encodeMessages(
        target: ChatLocalCacheTarget,
        messages: List<ChatNativeApiClient.Message>,
        serverSeenAt: Long,
        cacheUpdatedAt: Long,
    ): List<ChatCachedMessageRecord> = messages.mapNotNull { message ->
        ChatLocalCacheMessageCodec.toRecord(target, message, serverSeenAt, cacheUpdatedAt)
    }

    data class SnapshotWriteResult(
        val writtenMessages: Int,
        val targetStateWritten: Boolean,
    )

    private fun ChatLocalCacheAtomicWriteResult.toSnapshotWriteResult(): SnapshotWriteResult =
        SnapshotWriteResult(
            writtenMessages = writtenMessages,
            targetStateWritten = targetStateWritten,
        )

    /**
     * Both timestamps must be strictly positive in addition to the target's own validation.
     */
    private fun ChatLocalCacheTarget.isValid(
        serverSeenAt: Long,
        cacheUpdatedAt: Long,
    ): Boolean = validate() && serverSeenAt > 0L && cacheUpdatedAt > 0L

    private val String.isAllowedDeleteSource: Boolean
        get() = this == "realtime" || this == "local_delete_confirmation" || this == "deletion_delta"

    /**
     * Cursors must be ordered after <= next <= head, and hasMoreDeletions must match whether head
     * is past next. For example, after 10, next 25 and head 40 require hasMoreDeletions true, and
     * head 25 requires false.
     */
    private fun ChatDeletionDeltaApiClient.DeltaPage.isBasicallyValidFor(
        target: ChatLocalCacheTarget,
    ): Boolean = ownerAppUserId == target.ownerAppUserId &&
        chatUserId > 0L &&
        deleteJournalVersion == 1 &&
        roomId == target.roomId &&
        roomChatId == target.roomChatId &&
        afterDeleteCursor >= 0L &&
        nextDeleteCursor >= afterDeleteCursor &&
        deleteHeadCursor >= nextDeleteCursor &&
        pageSize in 1..200 &&
        hasMoreDeletions == (deleteHeadCursor > nextDeleteCursor)

    /**
     * Error codes returned inside Rejected results instead of throwing.
     */
    private companion object {
        const val ERROR_INVALID_TARGET_REBASE = "invalid_target_rebase"
        const val ERROR_INVALID_DELETE_DELTA_PAGE = "invalid_delete_delta_page"
        const val ERROR_INVALID_AUTHORITATIVE_TARGET_SET = "invalid_authoritative_target_set"
    }
}
