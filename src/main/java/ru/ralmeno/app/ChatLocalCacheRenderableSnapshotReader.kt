/*
 * Reads a chat conversation's cached messages from local storage and hands them out for rendering
 * only when the cache belongs to the signed-in owner and passes every consistency check. Both
 * entry points validate their arguments, check the owner before and after the suspending storage
 * call, and then send the stored snapshot through readTrustedDecodedSnapshot, which checks the
 * target state and decodes the message records. Problems come back as an Unavailable result
 * carrying one of the companion's reason strings. Storage exceptions become storage_error, while
 * cancellation and VM errors are rethrown.
 */
package ru.ralmeno.app

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException

/**
 * The owner supplier and the clock are injected so that the owner check and the freshness time can
 * be controlled from outside.
 */
internal class ChatLocalCacheRenderableSnapshotReader(
    private val runtimeWriter: ChatLocalCacheRuntimeWriter,
    private val currentOwnerAppUserId: () -> Long,
    private val clock: () -> Long,
) {
    /**
     * When there is no cached user, or its id is not positive, the owner supplier returns 0.
     * Because read and readOlderPage require a positive expected owner, a signed-out state always
     * ends in owner_changed.
     */
    constructor(context: Context) : this(
        runtimeWriter = ChatLocalCacheRuntimeWriter.get(context.applicationContext),
        currentOwnerAppUserId = { ApiClient.cachedUser()?.id?.takeIf { it > 0L } ?: 0L },
        clock = { System.currentTimeMillis() },
    )

    /**
     * Returns a renderable snapshot for the target. The limit is checked against 1..500 and then
     * passed straight to the storage read.
     */
    internal suspend fun read(
        expectedOwnerAppUserId: Long,
        target: ChatLocalCacheTarget,
        limit: Int = 50,
    ): ChatLocalCacheRenderableSnapshotResult {
        if (
            expectedOwnerAppUserId <= 0L ||
            !target.validate() ||
            target.ownerAppUserId != expectedOwnerAppUserId ||
            limit !in 1..MAX_RENDERABLE_LIMIT
        ) {
            return ChatLocalCacheRenderableSnapshotResult.Unavailable(ERROR_INVALID_TARGET)
        }
        // The owner is checked both before and after the suspending read, so a sign-out or account
        // switch during the read cannot surface another user's cache.
        if (!isCurrentOwner(expectedOwnerAppUserId)) {
            return ChatLocalCacheRenderableSnapshotResult.Unavailable(ERROR_OWNER_CHANGED)
        }

        val snapshot = try {
            runtimeWriter.readConversationSnapshot(target, limit)
        } catch (error: Throwable) {
            // Rethrowing CancellationException keeps coroutine cancellation working.
            // VirtualMachineError, such as out-of-memory, is not turned into an ordinary storage
            // failure.
            if (error is CancellationException || error is VirtualMachineError) throw error
            Log.w(TAG, "Renderable chat cache snapshot read failed", error)
            return ChatLocalCacheRenderableSnapshotResult.Unavailable(ERROR_STORAGE)
        }

        if (!isCurrentOwner(expectedOwnerAppUserId)) {
            return ChatLocalCacheRenderableSnapshotResult.Unavailable(ERROR_OWNER_CHANGED)
        }
        // Freshness and pinned data are only built from snapshots that passed every trust check.
        return when (val trusted = readTrustedDecodedSnapshot(snapshot, target)) {
            is TrustedDecodedSnapshotResult.Unavailable ->
                ChatLocalCacheRenderableSnapshotResult.Unavailable(trusted.reason)

            is TrustedDecodedSnapshotResult.Available -> renderConsistentSnapshot(
                snapshot = trusted.snapshot,
                messages = trusted.messages,
            )
        }
    }

    /**
     * Pages backwards from beforeMessageId. The extra record requested below is safe from overflow
     * because limit is capped at 100.
     */
    internal suspend fun readOlderPage(
        expectedOwnerAppUserId: Long,
        target: ChatLocalCacheTarget,
        beforeMessageId: Long,
        limit: Int = 50,
    ): ChatLocalCacheRenderableOlderPageResult {
        if (
            expectedOwnerAppUserId <= 0L ||
            !target.validate() ||
            target.ownerAppUserId != expectedOwnerAppUserId ||
            beforeMessageId <= 0L ||
            limit !in 1..MAX_OLDER_PAGE_LIMIT
        ) {
            return ChatLocalCacheRenderableOlderPageResult.Unavailable(ERROR_INVALID_TARGET)
        }
        if (!isCurrentOwner(expectedOwnerAppUserId)) {
            return ChatLocalCacheRenderableOlderPageResult.Unavailable(ERROR_OWNER_CHANGED)
        }

        val cached = try {
            runtimeWriter.readMessagesBefore(target, beforeMessageId, limit + 1)
        } catch (error: Throwable) {
            if (error is CancellationException || error is VirtualMachineError) throw error
            Log.w(TAG, "Renderable chat cache older page read failed", error)
            return ChatLocalCacheRenderableOlderPageResult.Unavailable(ERROR_STORAGE)
        }
        if (!isCurrentOwner(expectedOwnerAppUserId)) {
            return ChatLocalCacheRenderableOlderPageResult.Unavailable(ERROR_OWNER_CHANGED)
        }
        // A null page result is treated as a storage failure, not as no_cache, because the trust
        // snapshot travels inside it.
        if (cached == null) {
            return ChatLocalCacheRenderableOlderPageResult.Unavailable(ERROR_STORAGE)
        }

        // The page's messages are trusted only when the conversation's target state in
        // trustSnapshot passes the same checks as a full read.
        return when (val trusted = readTrustedDecodedSnapshot(cached.trustSnapshot, target)) {
            is TrustedDecodedSnapshotResult.Unavailable ->
                ChatLocalCacheRenderableOlderPageResult.Unavailable(trusted.reason)

            is TrustedDecodedSnapshotResult.Available -> {
                val messages = decodeTrustedMessageRecords(cached.messages, target)
                    ?: return ChatLocalCacheRenderableOlderPageResult.Unavailable(
                        ERROR_INVALID_CONTRACT
                    )
                // Every paged message must be strictly older than the cursor. For example, with
                // beforeMessageId 200, a record with id 200 makes the whole page an invalid
                // contract.
                if (messages.any { it.id >= beforeMessageId }) {
                    return ChatLocalCacheRenderableOlderPageResult.Unavailable(
                        ERROR_INVALID_CONTRACT
                    )
                }
                // One extra record was requested to detect whether older cached messages remain.
                val hasMoreCachedOlder = messages.size > limit
                // Messages are in ascending id order, so takeLast keeps the newest ones. For
                // example, with limit 50 and 51 records returned, the oldest record is dropped and
                // hasMore is true.
                ChatLocalCacheRenderableOlderPageResult.Available(
                    if (hasMoreCachedOlder) messages.takeLast(limit) else messages,
                    hasMoreCachedOlder,
                )
            }
        }
    }

    /**
     * The checks run from cheapest to costliest: presence, target equality, integrity, state
     * presence and match, delete-cursor trust, pinned state, and finally decoding every message.
     */
    private fun readTrustedDecodedSnapshot(
        snapshot: ChatCachedConversationSnapshot?,
        target: ChatLocalCacheTarget,
    ): TrustedDecodedSnapshotResult {
        if (snapshot == null) {
            return TrustedDecodedSnapshotResult.Unavailable(ERROR_NO_CACHE)
        }
        if (snapshot.target != target) {
            return TrustedDecodedSnapshotResult.Unavailable(ERROR_INVALID_CONTRACT)
        }
        // Only CONSISTENT continues; NO_CACHE and INCOMPLETE each map to their own reason.
        when (snapshot.integrity) {
            ChatCachedConversationSnapshot.Integrity.NO_CACHE ->
                return TrustedDecodedSnapshotResult.Unavailable(ERROR_NO_CACHE)
            ChatCachedConversationSnapshot.Integrity.INCOMPLETE ->
                return TrustedDecodedSnapshotResult.Unavailable(ERROR_INCOMPLETE_CACHE)
            ChatCachedConversationSnapshot.Integrity.CONSISTENT -> Unit
        }
        val state = snapshot.targetState
            ?: return TrustedDecodedSnapshotResult.Unavailable(ERROR_INCOMPLETE_CACHE)
        if (!state.matchesTarget(target)) {
            return TrustedDecodedSnapshotResult.Unavailable(ERROR_INVALID_CONTRACT)
        }
        // The delete cursor must be flagged trusted and its journal version must equal
        // DELETE_JOURNAL_VERSION exactly, so any other version is rejected.
        if (!state.deleteCursorTrusted || state.deleteJournalVersion != DELETE_JOURNAL_VERSION) {
            return TrustedDecodedSnapshotResult.Unavailable(ERROR_UNTRUSTED_DELETE_CURSOR)
        }
        if (state.deleteCursor < 0L || !state.hasValidDeleteCursorState()) {
            return TrustedDecodedSnapshotResult.Unavailable(ERROR_UNTRUSTED_DELETE_CURSOR)
        }
        if (!state.hasValidPinnedState()) {
            return TrustedDecodedSnapshotResult.Unavailable(ERROR_INVALID_CONTRACT)
        }

        // A single bad record fails the whole snapshot instead of being skipped.
        val messages = decodeTrustedMessageRecords(snapshot.messages, target)
            ?: return TrustedDecodedSnapshotResult.Unavailable(ERROR_INVALID_CONTRACT)
        return TrustedDecodedSnapshotResult.Available(snapshot, messages)
    }

    /**
     * Returns null as soon as any record fails, so callers never receive a partially decoded list.
     */
    private fun decodeTrustedMessageRecords(
        records: List<ChatCachedMessageRecord>,
        target: ChatLocalCacheTarget,
    ): List<ChatNativeApiClient.Message>? {
        val messages = ArrayList<ChatNativeApiClient.Message>(records.size)
        // Starting at 0 lets the first record pass the ordering check, since positive ids were
        // already enforced. For example, ids 5, 7, 7 fail on the second 7.
        var previousMessageId = 0L
        for (record in records) {
            if (!record.matchesTarget(target) || record.messageId <= 0L) {
                return null
            }
            // Records must be in strictly ascending message id order.
            if (previousMessageId > 0L && record.messageId <= previousMessageId) {
                return null
            }
            previousMessageId = record.messageId
            val message = ChatLocalCacheMessageCodec.toMessage(record) ?: return null
            // The decoded message must keep the record's id, so ordering and cursor checks made on
            // record ids still hold for the messages.
            if (message.id != record.messageId || message.id <= 0L) {
                return null
            }
            messages += message
        }
        // Every record must have been decoded into a message.
        return messages.takeIf { it.size == records.size }
    }

    /**
     * Repeats the pinned rule that was already checked during trust: id 0 means no pin and needs
     * an empty author and text, a positive id builds a PinnedMessage, and a negative id is
     * rejected.
     */
    private fun renderConsistentSnapshot(
        snapshot: ChatCachedConversationSnapshot,
        messages: List<ChatNativeApiClient.Message>,
    ): ChatLocalCacheRenderableSnapshotResult {
        val state = snapshot.targetState
            ?: return ChatLocalCacheRenderableSnapshotResult.Unavailable(ERROR_INCOMPLETE_CACHE)
        val pinnedMessage = when {
            state.pinnedMessageId == 0L -> {
                if (state.pinnedAuthor.isNotEmpty() || state.pinnedText.isNotEmpty()) {
                    return ChatLocalCacheRenderableSnapshotResult.Unavailable(
                        ERROR_INVALID_CONTRACT
                    )
                }
                null
            }

            state.pinnedMessageId > 0L -> ChatNativeApiClient.PinnedMessage(
                state.pinnedMessageId,
                state.pinnedAuthor,
                state.pinnedText,
            )

            else -> {
                return ChatLocalCacheRenderableSnapshotResult.Unavailable(
                    ERROR_INVALID_CONTRACT
                )
            }
        }
        // hasMoreOlder comes from the stored state, not from the message count. Freshness is
        // classified against the clock at render time.
        return ChatLocalCacheRenderableSnapshotResult.Available(
            messages,
            state.hasMoreOlder,
            pinnedMessage,
            ChatCachedConversationFreshnessClassifier.classify(
                snapshot,
                clock(),
            ),
        )
    }

    /**
     * A target state matches only when all four key fields agree: owner, target type, room id and
     * room chat id.
     */
    private fun ChatCachedTargetState.matchesTarget(target: ChatLocalCacheTarget): Boolean =
        ownerAppUserId == target.ownerAppUserId &&
            targetType == target.targetType &&
            roomId == target.roomId &&
            roomChatId == target.roomChatId

    /**
     * Records use the same four-field key, so a record from another room or owner makes decoding
     * fail.
     */
    private fun ChatCachedMessageRecord.matchesTarget(target: ChatLocalCacheTarget): Boolean =
        ownerAppUserId == target.ownerAppUserId &&
            targetType == target.targetType &&
            roomId == target.roomId &&
            roomChatId == target.roomChatId

    private fun ChatCachedTargetState.hasValidPinnedState(): Boolean = when {
        pinnedMessageId == 0L -> pinnedAuthor.isEmpty() && pinnedText.isEmpty()
        pinnedMessageId > 0L -> true
        else -> false
    }

    private fun isCurrentOwner(expectedOwnerAppUserId: Long): Boolean =
        currentOwnerAppUserId() == expectedOwnerAppUserId

    /**
     * Internal result type that carries the validated snapshot together with its decoded messages,
     * so callers do not decode twice.
     */
    private sealed class TrustedDecodedSnapshotResult {
        data class Available(
            val snapshot: ChatCachedConversationSnapshot,
            val messages: List<ChatNativeApiClient.Message>,
        ) : TrustedDecodedSnapshotResult()

        data class Unavailable(val reason: String) : TrustedDecodedSnapshotResult()
    }

    /**
     * The reason strings are the values exposed through the Unavailable results. The two limits
     * cap full reads at 500 messages and older pages at 100.
     */
    private companion object {
        const val TAG = "ChatCacheRenderable"
        const val ERROR_INVALID_TARGET = "invalid_target"
        const val ERROR_OWNER_CHANGED = "owner_changed"
        const val ERROR_NO_CACHE = "no_cache"
        const val ERROR_INCOMPLETE_CACHE = "incomplete_cache"
        const val ERROR_UNTRUSTED_DELETE_CURSOR = "untrusted_delete_cursor"
        const val ERROR_INVALID_CONTRACT = "invalid_cached_snapshot_contract"
        const val ERROR_STORAGE = "storage_error"
        const val DELETE_JOURNAL_VERSION = 1
        const val MAX_RENDERABLE_LIMIT = 500
        const val MAX_OLDER_PAGE_LIMIT = 100
    }
}
