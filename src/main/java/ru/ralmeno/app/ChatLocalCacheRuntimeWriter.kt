/*
 * Runs every local chat-cache write and read through a single coroutine on the IO dispatcher, one
 * command at a time. Each public method validates its arguments and wraps them in a Command. It
 * offers the command to a bounded buffer and signals a conflated channel, and the drain loop in
 * init hands each polled command to process. Fire-and-forget writes log failures and swallow them.
 * Awaited variants carry a CompletableDeferred that process completes with a result, a rejection,
 * false, or an exception. The five message-writing commands prune their target to 2000 messages
 * afterwards. Instances are shared per database file through get.
 */
package ru.ralmeno.app

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

internal const val MAX_HOT_READ_CACHED_MESSAGES_PER_TARGET = 500

/**
 * Same value as the literal 2000 used by pruneTargetAfterWrite and by the default of
 * enforceTargetRetention.
 */
internal const val MAX_RETAINED_CACHED_MESSAGES_PER_TARGET = 2000

class ChatLocalCacheRuntimeWriter private constructor(context: Context) {
    private val appContext = context.applicationContext
    /**
     * The store is used directly for reads, owner cleanup and pruning, while writes, deletes,
     * rebases and invalidation go through the coordinator built on the same store.
     */
    private val store = ChatLocalCacheStore(appContext)
    private val coordinator = ChatLocalCacheWriteCoordinator(store)
    /**
     * SupervisorJob keeps the scope alive if the drain coroutine fails, and Dispatchers.IO fits
     * the blocking storage calls made from process.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Conflated, so any number of trySend calls before the loop wakes collapse into one pending
     * signal. The loop then polls the buffer until it is empty, so no command is missed.
     */
    private val commandSignal = Channel<Unit>(Channel.CONFLATED)
    /**
     * Bounded by MAX_PENDING_BEST_EFFORT_WRITES (12). It is given isBestEffortWrite to classify
     * commands and latestSnapshotCoalesceKey to key non-awaited latest snapshots by target.
     */
    private val commandBuffer = ChatRuntimeCommandBuffer<Command>(
        MAX_PENDING_BEST_EFFORT_WRITES,
        ::isBestEffortWrite,
        ::latestSnapshotCoalesceKey
    )
    /**
     * Starts at 0, so the first dropped-write warning is always logged, because the current time
     * is far more than 30 seconds past epoch zero.
     */
    private val lastBackpressureLogAtMs = AtomicLong(0L)

    /**
     * Fire-and-forget: the call returns once the command is buffered. It is silently ignored when
     * the target fails validation or either timestamp is zero or negative. The message list is
     * copied with toList, so later changes to a caller's mutable list do not reach the queued
     * command.
     */
    fun writeLatestSnapshot(
        target: ChatLocalCacheTarget,
        messages: List<ChatNativeApiClient.Message>,
        hasMoreOlder: Boolean,
        pinnedMessage: ChatNativeApiClient.PinnedMessage?,
        serverSeenAt: Long,
        cacheUpdatedAt: Long = serverSeenAt
    ) {
        if (!target.validate() || serverSeenAt <= 0L || cacheUpdatedAt <= 0L) return
        enqueue(
            Command.WriteLatestSnapshot(
                target = target,
                messages = messages.toList(),
                hasMoreOlder = hasMoreOlder,
                pinnedMessage = pinnedMessage,
                serverSeenAt = serverSeenAt,
                cacheUpdatedAt = cacheUpdatedAt
            )
        )
    }

    /**
     * Fire-and-forget like writeLatestSnapshot, with the same validation, but no pinned-message
     * state is sent.
     */
    fun writeOlderPage(
        target: ChatLocalCacheTarget,
        messages: List<ChatNativeApiClient.Message>,
        hasMoreOlder: Boolean,
        serverSeenAt: Long,
        cacheUpdatedAt: Long = serverSeenAt
    ) {
        if (!target.validate() || serverSeenAt <= 0L || cacheUpdatedAt <= 0L) return
        enqueue(
            Command.WriteOlderPage(
                target = target,
                messages = messages.toList(),
                hasMoreOlder = hasMoreOlder,
                serverSeenAt = serverSeenAt,
                cacheUpdatedAt = cacheUpdatedAt
            )
        )
    }

    fun writeConfirmedMessages(
        target: ChatLocalCacheTarget,
        messages: List<ChatNativeApiClient.Message>,
        serverSeenAt: Long,
        cacheUpdatedAt: Long = serverSeenAt
    ) {
        // Unlike writeConfirmedMessagesAwait, an empty message list is dropped here without any
        // result.
        if (!target.validate() || messages.isEmpty() || serverSeenAt <= 0L || cacheUpdatedAt <= 0L) return
        enqueue(
            Command.WriteConfirmedMessages(
                target = target,
                messages = messages.toList(),
                serverSeenAt = serverSeenAt,
                cacheUpdatedAt = cacheUpdatedAt
            )
        )
    }

    /**
     * Suspends until the drain loop has written and pruned, and returns the count reported by the
     * coordinator. A storage failure yields ok=false rather than an exception.
     */
    internal suspend fun writeConfirmedMessagesAwait(
        target: ChatLocalCacheTarget,
        messages: List<ChatNativeApiClient.Message>,
        serverSeenAt: Long,
        cacheUpdatedAt: Long = serverSeenAt
    ): AwaitedWriteResult {
        if (!target.validate() || serverSeenAt <= 0L || cacheUpdatedAt <= 0L) {
            return AwaitedWriteResult(ok = false, writtenMessages = 0, targetStateWritten = false)
        }
        // An empty list never reaches the store but still reports ok=true and
        // targetStateWritten=true. For example, messages=[] with valid timestamps gives (true, 0,
        // true).
        if (messages.isEmpty()) {
            return AwaitedWriteResult(ok = true, writtenMessages = 0, targetStateWritten = true)
        }
        val completion = CompletableDeferred<AwaitedWriteResult>()
        enqueue(
            Command.WriteConfirmedMessagesAwait(
                target = target,
                messages = messages.toList(),
                serverSeenAt = serverSeenAt,
                cacheUpdatedAt = cacheUpdatedAt,
                completion = completion
            )
        )
        // Completed only by the WriteConfirmedMessagesAwait branch of process. Until then the
        // caller stays suspended behind every earlier buffered command.
        return completion.await()
    }

    /**
     * An empty message list is enqueued here rather than short-circuited. writtenMessages and
     * targetStateWritten come from the coordinator's own result.
     */
    internal suspend fun writeLatestSnapshotAwait(
        target: ChatLocalCacheTarget,
        messages: List<ChatNativeApiClient.Message>,
        hasMoreOlder: Boolean,
        pinnedMessage: ChatNativeApiClient.PinnedMessage?,
        serverSeenAt: Long,
        cacheUpdatedAt: Long = serverSeenAt
    ): AwaitedWriteResult {
        if (!target.validate() || serverSeenAt <= 0L || cacheUpdatedAt <= 0L) {
            return AwaitedWriteResult(ok = false, writtenMessages = 0, targetStateWritten = false)
        }
        val completion = CompletableDeferred<AwaitedWriteResult>()
        enqueue(
            Command.WriteLatestSnapshotAwait(
                target = target,
                messages = messages.toList(),
                hasMoreOlder = hasMoreOlder,
                pinnedMessage = pinnedMessage,
                serverSeenAt = serverSeenAt,
                cacheUpdatedAt = cacheUpdatedAt,
                completion = completion
            )
        )
        return completion.await()
    }

    /**
     * Only the target and cacheUpdatedAt are checked. A null pinnedMessage is forwarded as is, and
     * a storage failure returns false.
     */
    internal suspend fun writePinnedStateAwait(
        target: ChatLocalCacheTarget,
        pinnedMessage: ChatNativeApiClient.PinnedMessage?,
        cacheUpdatedAt: Long
    ): Boolean {
        if (!target.validate() || cacheUpdatedAt <= 0L) return false
        val completion = CompletableDeferred<Boolean>()
        enqueue(
            Command.WritePinnedStateAwait(
                target = target,
                pinnedMessage = pinnedMessage,
                cacheUpdatedAt = cacheUpdatedAt,
                completion = completion
            )
        )
        return completion.await()
    }

    fun applyConfirmedDelete(
        target: ChatLocalCacheTarget,
        messageId: Long,
        deletedAt: Long,
        source: String
    ) {
        // Any source other than the three strings accepted by isAllowedDeleteSource makes the call
        // a silent no-op, as do non-positive ids and timestamps.
        if (
            !target.validate() ||
            messageId <= 0L ||
            deletedAt <= 0L ||
            !isAllowedDeleteSource(source)
        ) return
        enqueue(
            Command.ApplyConfirmedDelete(
                target = target,
                messageId = messageId,
                deletedAt = deletedAt,
                source = source
            )
        )
    }

    /**
     * Only the target is validated here; the page is passed to the coordinator unchecked. A
     * storage failure is returned as Rejected(storage_error) rather than thrown.
     */
    internal suspend fun applyDeletionDelta(
        target: ChatLocalCacheTarget,
        page: ChatDeletionDeltaApiClient.DeltaPage
    ): ChatLocalCacheDeletionDeltaApplyResult {
        if (!target.validate()) {
            return ChatLocalCacheDeletionDeltaApplyResult.Rejected(ERROR_INVALID_DELETE_DELTA_PAGE)
        }
        val completion = CompletableDeferred<ChatLocalCacheDeletionDeltaApplyResult>()
        enqueue(
            Command.ApplyDeletionDelta(
                target = target,
                page = page,
                completion = completion
            )
        )
        return completion.await()
    }

    /**
     * Only the target is validated before enqueueing. serverSeenAt, cacheUpdatedAt,
     * deleteJournalVersion and deleteHeadCursor reach the coordinator unchecked, and this command
     * does no pruning afterwards.
     */
    internal suspend fun rebaseTarget(
        target: ChatLocalCacheTarget,
        messages: List<ChatNativeApiClient.Message>,
        hasMoreOlder: Boolean,
        pinnedMessage: ChatNativeApiClient.PinnedMessage?,
        serverSeenAt: Long,
        cacheUpdatedAt: Long,
        deleteJournalVersion: Int,
        deleteHeadCursor: Long
    ): ChatLocalCacheTargetRebaseResult {
        if (!target.validate()) {
            return ChatLocalCacheTargetRebaseResult.Rejected(ERROR_INVALID_TARGET_REBASE)
        }
        val completion = CompletableDeferred<ChatLocalCacheTargetRebaseResult>()
        enqueue(
            Command.RebaseTarget(
                target = target,
                messages = messages.toList(),
                hasMoreOlder = hasMoreOlder,
                pinnedMessage = pinnedMessage,
                serverSeenAt = serverSeenAt,
                cacheUpdatedAt = cacheUpdatedAt,
                deleteJournalVersion = deleteJournalVersion,
                deleteHeadCursor = deleteHeadCursor,
                completion = completion
            )
        )
        return completion.await()
    }

    /**
     * The target set is copied with toSet, so the command keeps the targets the caller passed even
     * if the caller's set changes later.
     */
    internal suspend fun invalidateTargetsNotInCompleteAuthoritativeSet(
        ownerAppUserId: Long,
        authoritativeTargets: Set<ChatLocalCacheTarget>
    ): ChatLocalCacheAuthoritativeInvalidationResult {
        if (ownerAppUserId <= 0L) {
            return ChatLocalCacheAuthoritativeInvalidationResult.Rejected(
                ERROR_INVALID_AUTHORITATIVE_TARGET_SET
            )
        }
        val completion = CompletableDeferred<ChatLocalCacheAuthoritativeInvalidationResult>()
        enqueue(
            Command.InvalidateTargetsNotInCompleteAuthoritativeSet(
                ownerAppUserId = ownerAppUserId,
                authoritativeTargets = authoritativeTargets.toSet(),
                completion = completion
            )
        )
        return completion.await()
    }

    /**
     * Goes straight to store.clearOwner. A failure completes the deferred exceptionally, so the
     * await below rethrows the storage error to the caller.
     */
    suspend fun clearOwner(ownerAppUserId: Long) {
        if (ownerAppUserId <= 0L) return
        val completion = CompletableDeferred<Unit>()
        enqueue(
            Command.ClearOwner(
                ownerAppUserId = ownerAppUserId,
                completion = completion
            )
        )
        completion.await()
    }

    /**
     * Queued behind pending writes, so the read sees every write buffered before it. Read failures
     * reach the caller as an exception from await.
     */
    suspend fun readConversationSnapshot(
        target: ChatLocalCacheTarget,
        limit: Int
    ): ChatCachedConversationSnapshot? {
        if (!target.validate()) return null
        val completion = CompletableDeferred<ChatCachedConversationSnapshot?>()
        enqueue(
            Command.ReadConversationSnapshot(
                target = target,
                limit = limit,
                completion = completion
            )
        )
        return completion.await()
    }

    /**
     * Returns null without queuing for an invalid target, a non-positive beforeMessageId or a
     * non-positive limit.
     */
    internal suspend fun readMessagesBefore(
        target: ChatLocalCacheTarget,
        beforeMessageId: Long,
        limit: Int
    ): ChatLocalCacheOlderPageRead? {
        if (!target.validate() || beforeMessageId <= 0L || limit <= 0) return null
        val completion = CompletableDeferred<ChatLocalCacheOlderPageRead?>()
        enqueue(
            Command.ReadMessagesBefore(
                target = target,
                beforeMessageId = beforeMessageId,
                limit = limit,
                completion = completion
            )
        )
        return completion.await()
    }

    /**
     * Prunes on demand with the same store call that writes use automatically. A failure is
     * rethrown to the caller instead of logged and swallowed.
     */
    internal suspend fun enforceTargetRetention(
        target: ChatLocalCacheTarget,
        maxMessages: Int = 2000
    ): ChatLocalCachePruneResult? {
        if (!target.validate() || maxMessages <= 0) return null
        val completion = CompletableDeferred<ChatLocalCachePruneResult?>()
        enqueue(
            Command.EnforceTargetRetention(
                target = target,
                maxMessages = maxMessages,
                completion = completion
            )
        )
        return completion.await()
    }

    private fun enqueue(command: Command) {
        // The warning is emitted only when the buffer reports dropped best-effort commands and the
        // 30-second log throttle allows it. The command is signalled either way.
        val result = commandBuffer.offer(command)
        if (result.droppedBestEffort > 0 && shouldLogBackpressure()) {
            Log.w(
                TAG,
                "Local cache writer backpressure dropped stale best-effort write(s); pending=${result.pending}"
            )
        }
        // trySend on a conflated channel never suspends or fails for capacity, so enqueue is safe
        // to call from non-suspending code. Signalling after offer means a loop that just found
        // the buffer empty wakes again.
        commandSignal.trySend(Unit)
    }

    /**
     * Lets at most one caller log per BACKPRESSURE_LOG_INTERVAL_MS across threads.
     */
    private fun shouldLogBackpressure(): Boolean {
        val now = System.currentTimeMillis()
        while (true) {
            val previous = lastBackpressureLogAtMs.get()
            // For example, if the last log was at 10_000 and now is 25_000, 15_000 < 30_000 and
            // the method returns false. At 40_000 the interval has passed.
            if (now - previous < BACKPRESSURE_LOG_INTERVAL_MS) return false
            // If another thread won the swap first, the loop rereads its newer timestamp and then
            // returns false on the interval check.
            if (lastBackpressureLogAtMs.compareAndSet(previous, now)) return true
        }
    }

    /**
     * Each awaited branch rethrows cancellation and VirtualMachineError, which leave process and
     * end the drain loop. Every other Throwable is logged and turned into that command's failure
     * result.
     */
    private suspend fun process(command: Command) {
        when (command) {
            is Command.WriteLatestSnapshot -> runWrite("latest snapshot") {
                coordinator.writeLatestSnapshot(
                    target = command.target,
                    messages = command.messages,
                    hasMoreOlder = command.hasMoreOlder,
                    pinnedMessage = command.pinnedMessage,
                    serverSeenAt = command.serverSeenAt,
                    cacheUpdatedAt = command.cacheUpdatedAt
                )
                // Runs only if the coordinator write returned normally. A throw skips pruning and
                // is logged by runWrite.
                pruneTargetAfterWrite(command.target, "latest snapshot")
            }

            is Command.WriteOlderPage -> runWrite("older page") {
                coordinator.writeOlderPage(
                    target = command.target,
                    messages = command.messages,
                    hasMoreOlder = command.hasMoreOlder,
                    serverSeenAt = command.serverSeenAt,
                    cacheUpdatedAt = command.cacheUpdatedAt
                )
                pruneTargetAfterWrite(command.target, "older page")
            }

            is Command.WriteConfirmedMessages -> runWrite("confirmed messages") {
                coordinator.writeConfirmedMessages(
                    target = command.target,
                    messages = command.messages,
                    serverSeenAt = command.serverSeenAt,
                    cacheUpdatedAt = command.cacheUpdatedAt
                )
                pruneTargetAfterWrite(command.target, "confirmed messages")
            }

            is Command.WriteConfirmedMessagesAwait -> try {
                // The returned count is passed to the caller. The fire-and-forget branch above
                // discards the same value.
                val writtenMessages = coordinator.writeConfirmedMessages(
                    target = command.target,
                    messages = command.messages,
                    serverSeenAt = command.serverSeenAt,
                    cacheUpdatedAt = command.cacheUpdatedAt
                )
                // Pruning catches its own failures, so a retention error cannot turn a successful
                // write into ok=false.
                pruneTargetAfterWrite(command.target, "awaited confirmed messages")
                command.completion.complete(
                    AwaitedWriteResult(
                        ok = true,
                        writtenMessages = writtenMessages,
                        targetStateWritten = true
                    )
                )
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: VirtualMachineError) {
                throw error
            } catch (error: Throwable) {
                // After logging, the caller gets (false, 0, false) and is never left suspended.
                Log.w(TAG, "Local message cache awaited confirmed messages command failed", error)
                command.completion.complete(
                    AwaitedWriteResult(ok = false, writtenMessages = 0, targetStateWritten = false)
                )
            }

            is Command.WriteLatestSnapshotAwait -> try {
                val result = coordinator.writeLatestSnapshot(
                    target = command.target,
                    messages = command.messages,
                    hasMoreOlder = command.hasMoreOlder,
                    pinnedMessage = command.pinnedMessage,
                    serverSeenAt = command.serverSeenAt,
                    cacheUpdatedAt = command.cacheUpdatedAt
                )
                // The write result is captured before pruning, so the counts reported do not
                // reflect messages removed by retention.
                pruneTargetAfterWrite(command.target, "awaited latest snapshot")
                command.completion.complete(
                    AwaitedWriteResult(
                        ok = true,
                        writtenMessages = result.writtenMessages,
                        targetStateWritten = result.targetStateWritten
                    )
                )
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: VirtualMachineError) {
                throw error
            } catch (error: Throwable) {
                Log.w(TAG, "Local message cache awaited latest snapshot command failed", error)
                command.completion.complete(
                    AwaitedWriteResult(ok = false, writtenMessages = 0, targetStateWritten = false)
                )
            }

            is Command.WritePinnedStateAwait -> try {
                // The coordinator's Boolean is passed through as is. Only a thrown error becomes
                // false.
                command.completion.complete(
                    coordinator.writePinnedState(
                        target = command.target,
                        pinnedMessage = command.pinnedMessage,
                        cacheUpdatedAt = command.cacheUpdatedAt
                    )
                )
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: VirtualMachineError) {
                throw error
            } catch (error: Throwable) {
                Log.w(TAG, "Local message cache awaited pinned state command failed", error)
                command.completion.complete(false)
            }

            is Command.ApplyConfirmedDelete -> runWrite("confirmed delete") {
                // Deletes are not followed by pruning, since they only remove or mark messages.
                coordinator.applyConfirmedDelete(
                    target = command.target,
                    messageId = command.messageId,
                    deletedAt = command.deletedAt,
                    source = command.source
                )
            }

            is Command.ApplyDeletionDelta -> try {
                // The coordinator's result, whether applied or rejected, goes to the caller
                // unchanged.
                command.completion.complete(
                    coordinator.applyDeletionDelta(
                        target = command.target,
                        page = command.page
                    )
                )
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: VirtualMachineError) {
                throw error
            } catch (error: Throwable) {
                Log.w(TAG, "Local message cache deletion delta command failed", error)
                command.completion.complete(
                    ChatLocalCacheDeletionDeltaApplyResult.Rejected(ERROR_STORAGE)
                )
            }

            is Command.RebaseTarget -> try {
                // No prune follows a rebase, unlike the other message writes.
                command.completion.complete(
                    coordinator.rebaseTarget(
                        target = command.target,
                        messages = command.messages,
                        hasMoreOlder = command.hasMoreOlder,
                        pinnedMessage = command.pinnedMessage,
                        serverSeenAt = command.serverSeenAt,
                        cacheUpdatedAt = command.cacheUpdatedAt,
                        deleteJournalVersion = command.deleteJournalVersion,
                        deleteHeadCursor = command.deleteHeadCursor
                    )
                )
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: VirtualMachineError) {
                throw error
            } catch (error: Throwable) {
                Log.w(TAG, "Local message cache target rebase command failed", error)
                command.completion.complete(
                    ChatLocalCacheTargetRebaseResult.Rejected(ERROR_STORAGE)
                )
            }

            is Command.InvalidateTargetsNotInCompleteAuthoritativeSet -> try {
                // The set was copied at enqueue time, so this sees the targets the caller passed.
                command.completion.complete(
                    coordinator.invalidateTargetsNotInCompleteAuthoritativeSet(
                        ownerAppUserId = command.ownerAppUserId,
                        authoritativeTargets = command.authoritativeTargets
                    )
                )
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: VirtualMachineError) {
                throw error
            } catch (error: Throwable) {
                Log.w(TAG, "Local message cache authoritative invalidation command failed", error)
                command.completion.complete(
                    ChatLocalCacheAuthoritativeInvalidationResult.Rejected(ERROR_STORAGE)
                )
            }

            is Command.ClearOwner -> try {
                // Bypasses the coordinator and acts on the store for every target of the owner.
                store.clearOwner(command.ownerAppUserId)
                command.completion.complete(Unit)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: VirtualMachineError) {
                throw error
            } catch (error: Throwable) {
                // The exception is handed to the awaiting caller before the warning is logged.
                command.completion.completeExceptionally(error)
                Log.w(TAG, "Local message cache owner cleanup failed", error)
            }

            is Command.ReadConversationSnapshot -> try {
                // A null snapshot from the store completes normally as null. Only thrown errors
                // reach the caller as exceptions.
                command.completion.complete(
                    store.readConversationSnapshot(
                        target = command.target,
                        limit = command.limit
                    )
                )
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: VirtualMachineError) {
                throw error
            } catch (error: Throwable) {
                command.completion.completeExceptionally(error)
                Log.w(TAG, "Local message cache conversation snapshot read failed", error)
            }

            is Command.ReadMessagesBefore -> try {
                // Both reads run within one command, so no other command from this writer can
                // change the target between the one-message snapshot and the older page.
                val snapshot = store.readConversationSnapshot(command.target, limit = 1)
                val messages = store.messagesBefore(
                    target = command.target,
                    beforeMessageId = command.beforeMessageId,
                    limit = command.limit
                )
                command.completion.complete(
                    ChatLocalCacheOlderPageRead(snapshot, messages)
                )
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: VirtualMachineError) {
                throw error
            } catch (error: Throwable) {
                command.completion.completeExceptionally(error)
                Log.w(TAG, "Local message cache bounded older page read failed", error)
            }

            is Command.EnforceTargetRetention -> try {
                // Uses the caller's maxMessages instead of the fixed 2000 of
                // pruneTargetAfterWrite, and returns the store's prune result.
                command.completion.complete(
                    store.pruneTargetMessages(
                        target = command.target,
                        maxMessages = command.maxMessages
                    )
                )
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: VirtualMachineError) {
                throw error
            } catch (error: Throwable) {
                command.completion.completeExceptionally(error)
                Log.w(TAG, "Local message cache target retention failed", error)
            }
        }
    }

    /**
     * Wraps fire-and-forget commands, which have no completion to fail, so other errors are only
     * logged and the loop moves on.
     */
    private suspend fun runWrite(label: String, block: suspend () -> Unit) {
        try {
            block()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: VirtualMachineError) {
            throw error
        } catch (error: Throwable) {
            Log.w(TAG, "Local message cache $label command failed", error)
        }
    }

    private suspend fun pruneTargetAfterWrite(target: ChatLocalCacheTarget, label: String) {
        try {
            // Same cap as MAX_RETAINED_CACHED_MESSAGES_PER_TARGET, applied after every message
            // write routed here.
            store.pruneTargetMessages(target, 2000)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: VirtualMachineError) {
            throw error
        } catch (error: Throwable) {
            Log.w(TAG, "Local message cache $label retention failed", error)
        }
    }

    private fun isAllowedDeleteSource(source: String): Boolean {
        // Exact, case-sensitive match against three fixed values.
        return source == "realtime" ||
            source == "local_delete_confirmation" ||
            source == "deletion_delta"
    }

    private fun isBestEffortWrite(command: Command): Boolean {
        // Only the three fire-and-forget message writes count as best-effort.
        // ApplyConfirmedDelete, though also fire-and-forget, and every awaited command do not.
        return command is Command.WriteLatestSnapshot ||
            command is Command.WriteOlderPage ||
            command is Command.WriteConfirmedMessages
    }

    private fun latestSnapshotCoalesceKey(command: Command): ChatLocalCacheTarget? {
        // Only non-awaited latest snapshots get a key, their target. Every other command,
        // including WriteLatestSnapshotAwait, yields null.
        return (command as? Command.WriteLatestSnapshot)?.target
    }

    /**
     * One subclass per public operation. Lists and sets are copied before construction, and
     * awaited kinds carry the deferred that process must complete.
     */
    private sealed class Command {
        data class WriteLatestSnapshot(
            val target: ChatLocalCacheTarget,
            val messages: List<ChatNativeApiClient.Message>,
            val hasMoreOlder: Boolean,
            val pinnedMessage: ChatNativeApiClient.PinnedMessage?,
            val serverSeenAt: Long,
            val cacheUpdatedAt: Long
        ) : Command()

        data class WriteLatestSnapshotAwait(
            val target: ChatLocalCacheTarget,
            val messages: List<ChatNativeApiClient.Message>,
            val hasMoreOlder: Boolean,
            val pinnedMessage: ChatNativeApiClient.PinnedMessage?,
            val serverSeenAt: Long,
            val cacheUpdatedAt: Long,
            val completion: CompletableDeferred<AwaitedWriteResult>
        ) : Command()

        data class WriteOlderPage(
            val target: ChatLocalCacheTarget,
            val messages: List<ChatNativeApiClient.Message>,
            val hasMoreOlder: Boolean,
            val serverSeenAt: Long,
            val cacheUpdatedAt: Long
        ) : Command()

        data class WriteConfirmedMessages(
            val target: ChatLocalCacheTarget,
            val messages: List<ChatNativeApiClient.Message>,
            val serverSeenAt: Long,
            val cacheUpdatedAt: Long
        ) : Command()

        data class WriteConfirmedMessagesAwait(
            val target: ChatLocalCacheTarget,
            val messages: List<ChatNativeApiClient.Message>,
            val serverSeenAt: Long,
            val cacheUpdatedAt: Long,
            val completion: CompletableDeferred<AwaitedWriteResult>
        ) : Command()

        data class ApplyConfirmedDelete(
            val target: ChatLocalCacheTarget,
            val messageId: Long,
            val deletedAt: Long,
            val source: String
        ) : Command()

        data class WritePinnedStateAwait(
            val target: ChatLocalCacheTarget,
            val pinnedMessage: ChatNativeApiClient.PinnedMessage?,
            val cacheUpdatedAt: Long,
            val completion: CompletableDeferred<Boolean>
        ) : Command()

        data class ApplyDeletionDelta(
            val target: ChatLocalCacheTarget,
            val page: ChatDeletionDeltaApiClient.DeltaPage,
            val completion: CompletableDeferred<ChatLocalCacheDeletionDeltaApplyResult>
        ) : Command()

        data class RebaseTarget(
            val target: ChatLocalCacheTarget,
            val messages: List<ChatNativeApiClient.Message>,
            val hasMoreOlder: Boolean,
            val pinnedMessage: ChatNativeApiClient.PinnedMessage?,
            val serverSeenAt: Long,
            val cacheUpdatedAt: Long,
            val deleteJournalVersion: Int,
            val deleteHeadCursor: Long,
            val completion: CompletableDeferred<ChatLocalCacheTargetRebaseResult>
        ) : Command()

        data class InvalidateTargetsNotInCompleteAuthoritativeSet(
            val ownerAppUserId: Long,
            val authoritativeTargets: Set<ChatLocalCacheTarget>,
            val completion: CompletableDeferred<ChatLocalCacheAuthoritativeInvalidationResult>
        ) : Command()

        data class ClearOwner(
            val ownerAppUserId: Long,
            val completion: CompletableDeferred<Unit>
        ) : Command()

        data class ReadConversationSnapshot(
            val target: ChatLocalCacheTarget,
            val limit: Int,
            val completion: CompletableDeferred<ChatCachedConversationSnapshot?>
        ) : Command()

        data class ReadMessagesBefore(
            val target: ChatLocalCacheTarget,
            val beforeMessageId: Long,
            val limit: Int,
            val completion: CompletableDeferred<ChatLocalCacheOlderPageRead?>
        ) : Command()

        data class EnforceTargetRetention(
            val target: ChatLocalCacheTarget,
            val maxMessages: Int,
            val completion: CompletableDeferred<ChatLocalCachePruneResult?>
        ) : Command()
    }

    /**
     * ok=false always comes with 0 messages and targetStateWritten=false. ok=true with
     * targetStateWritten=false is possible only from the latest-snapshot path.
     */
    data class AwaitedWriteResult(
        val ok: Boolean,
        val writtenMessages: Int,
        val targetStateWritten: Boolean
    )

    companion object {
        private const val TAG = "ChatLocalCacheRuntime"
        private const val MAX_PENDING_BEST_EFFORT_WRITES = 12
        private const val BACKPRESSURE_LOG_INTERVAL_MS = 30_000L
        private const val ERROR_INVALID_DELETE_DELTA_PAGE = "invalid_delete_delta_page"
        private const val ERROR_INVALID_TARGET_REBASE = "invalid_target_rebase"
        private const val ERROR_INVALID_AUTHORITATIVE_TARGET_SET =
            "invalid_authoritative_target_set"
        private const val ERROR_STORAGE = "storage_error"
        /**
         * Registry keyed by canonical database path, so contexts that resolve to the same database
         * file are looked up under the same key.
         */
        private val writers = AtomicSingletonRegistry<String, ChatLocalCacheRuntimeWriter>()

        fun get(context: Context): ChatLocalCacheRuntimeWriter {
            // Using the application context means the long-lived writer does not keep the caller's
            // context.
            val appContext = context.applicationContext
            val key = canonicalDatabasePath(appContext)
            return writers.get(key) { ChatLocalCacheRuntimeWriter(appContext) }
        }

        private fun canonicalDatabasePath(context: Context): String {
            val databasePath = context.getDatabasePath("chat_local_cache.db")
            // canonicalPath can throw IOException while resolving, in which case the
            // uncanonicalised absolute path becomes the key.
            return runCatching { databasePath.canonicalPath }.getOrElse { databasePath.absolutePath }
        }
    }

    init {
        // Each signal drains every command currently buffered, one at a time.
        scope.launch {
            // The for loop is the channel's only consumer and runs for the life of the scope. Each
            // received signal starts an inner drain of the buffer.
            for (signal in commandSignal) {
                while (true) {
                    val command = commandBuffer.poll() ?: break
                    // Awaited here, so commands never overlap. A long write delays every read
                    // queued behind it.
                    process(command)
                }
            }
        }
    }
}
