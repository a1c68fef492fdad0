/*
 * Runs background sync passes per chat cache target for one active owner at a time, capping how
 * many run at once and how many wait, and merging repeated requests. request decides everything
 * under one lock: it starts the target, queues it, marks a running pass dirty or rejects the call,
 * and launches only after releasing the lock. Each job's completion goes through finishSync, which
 * requeues dirty targets, wakes callers suspended in awaitTargetQuiescence and fills free slots
 * from the queue. activateOwner and stop bump a generation counter and wipe all state, so every
 * LaunchSpec made earlier is recognised as stale. All mutable fields are guarded by lock, and jobs
 * are cancelled and waiters completed only after it is released.
 */
package ru.ralmeno.app

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * maxParallelTargets bounds the targets in RUNNING, maxQueuedTargets bounds pendingTargets, and
 * duplicateTtlMs is how long a repeated event key is ignored. maxRememberedEventKeys caps how many
 * keys are kept.
 */
internal class ChatActiveSectionPreSyncScheduler(
    private val callerScope: CoroutineScope,
    private val syncOperation: SyncOperation,
    private val currentOwnerAppUserId: () -> Long,
    private val monotonicClockMs: () -> Long,
    private val maxParallelTargets: Int = DEFAULT_MAX_PARALLEL_TARGETS,
    private val maxQueuedTargets: Int = DEFAULT_MAX_QUEUED_TARGETS,
    private val duplicateTtlMs: Long = DEFAULT_DUPLICATE_TTL_MS,
    private val maxRememberedEventKeys: Int = DEFAULT_MAX_REMEMBERED_EVENT_KEYS,
) {
    /**
     * When no user is cached the owner reads as 0, which never equals the positive owner that
     * request and awaitTargetQuiescence require, so both reject with owner_changed.
     */
    constructor(context: Context, callerScope: CoroutineScope) : this(
        callerScope = callerScope,
        syncOperation = object : SyncOperation {
            override suspend fun synchronize(
                expectedOwnerAppUserId: Long,
                target: ChatLocalCacheTarget,
            ): ChatActiveSectionPreSyncResult {
                // A fresh coordinator is built for each pass, on the application context.
                return ChatActiveSectionPreSyncCoordinator(context.applicationContext)
                    .synchronize(expectedOwnerAppUserId, target)
            }
        },
        currentOwnerAppUserId = { ApiClient.cachedUser()?.id ?: 0L },
        monotonicClockMs = { SystemClock.elapsedRealtime() },
    )

    /**
     * With maxQueuedTargets of 0, a new target that arrives while every slot is busy is always
     * rejected as queue full.
     */
    init {
        require(maxParallelTargets > 0) { "maxParallelTargets must be positive" }
        require(maxQueuedTargets >= 0) { "maxQueuedTargets must not be negative" }
        require(duplicateTtlMs > 0L) { "duplicateTtlMs must be positive" }
        require(maxRememberedEventKeys > 0) { "maxRememberedEventKeys must be positive" }
    }

    private val lock = Any()
    /**
     * A target is present only while QUEUED or RUNNING; absence means idle, which
     * awaitTargetQuiescence reports as NotPending.
     */
    private val targetStates = HashMap<ChatLocalCacheTarget, TargetState>()
    /**
     * FIFO order of waiting targets; drainQueueLocked skips any entry whose state is no longer
     * QUEUED.
     */
    private val pendingTargets = ArrayDeque<ChatLocalCacheTarget>()
    /**
     * Holds the runId with each job, so a late completion of an older job cannot finish a newer
     * run of the same target.
     */
    private val schedulerJobs = HashMap<ChatLocalCacheTarget, RunningJob>()
    /**
     * Iteration order is the order keys were last recorded, because an expired key is removed
     * before it is put back; the first entry is therefore the oldest.
     */
    private val recentEventKeys = LinkedHashMap<EventIdentity, Long>()
    private val targetWaiters = HashMap<
        ChatLocalCacheTarget,
        LinkedHashSet<CompletableDeferred<ChatActiveSectionPreSyncAwaitResult>>,
    >()
    /**
     * 0 means no owner is active, so every request and await fails the owner check.
     */
    private var activeOwnerAppUserId: Long = 0L
    /**
     * Bumped on every reset, which invalidates all LaunchSpecs created before it.
     */
    private var generation: Long = 0L
    private var runningTargets: Int = 0
    private var nextRunId: Long = 1L

    /**
     * A non-positive id acts as stop. Activating the owner that is already active is a no-op and
     * leaves its running passes alone.
     */
    internal fun activateOwner(ownerAppUserId: Long) {
        if (ownerAppUserId <= 0L) {
            stop()
            return
        }
        val cleared = synchronized(lock) {
            // synchronized is inline, so this returns from activateOwner itself and leaves the
            // generation untouched.
            if (activeOwnerAppUserId == ownerAppUserId) return
            generation += 1L
            clearStateLocked().also {
                activeOwnerAppUserId = ownerAppUserId
            }
        }
        // The cancelled jobs' completion handlers reach finishSync, which finds no registered job
        // and returns early.
        cancelJobs(cleared.jobs)
        completeWaiters(
            cleared.waiters,
            ChatActiveSectionPreSyncAwaitResult.Rejected(ERROR_OWNER_CHANGED),
        )
    }

    internal fun stop() {
        val cleared = synchronized(lock) {
            generation += 1L
            activeOwnerAppUserId = 0L
            clearStateLocked()
        }
        cancelJobs(cleared.jobs)
        completeWaiters(
            cleared.waiters,
            ChatActiveSectionPreSyncAwaitResult.Rejected(ERROR_SCHEDULER_STOPPED),
        )
    }

    /**
     * Example: key "a" recorded at 1000 ms with a 10000 ms TTL. A repeat at 5000 ms (age 4000)
     * gives DuplicateIgnored; at 11500 ms (age 10500) the entry has been purged and the request is
     * handled as new.
     */
    internal fun request(
        expectedOwnerAppUserId: Long,
        target: ChatLocalCacheTarget,
        eventKey: String? = null,
    ): ChatActiveSectionPreSyncScheduleResult {
        if (expectedOwnerAppUserId <= 0L) {
            return ChatActiveSectionPreSyncScheduleResult.Rejected(ERROR_BAD_OWNER)
        }
        // A blank or whitespace-only key counts as no key, so no duplicate check applies.
        val normalizedEventKey = eventKey?.trim()?.takeIf(String::isNotEmpty)
        // The owner and the clock are read before taking the lock, so the lock is never held while
        // calling out.
        val ownerAtRequest = currentOwnerAppUserId()
        val now = if (normalizedEventKey != null) monotonicClockMs() else null
        var launch: LaunchSpec? = null
        val result = synchronized(lock) {
            when {
                activeOwnerAppUserId != expectedOwnerAppUserId ->
                    ChatActiveSectionPreSyncScheduleResult.Rejected(ERROR_OWNER_INACTIVE)
                ownerAtRequest != expectedOwnerAppUserId ->
                    ChatActiveSectionPreSyncScheduleResult.Rejected(ERROR_OWNER_CHANGED)
                !isValidTarget(expectedOwnerAppUserId, target) ->
                    ChatActiveSectionPreSyncScheduleResult.Rejected(ERROR_INVALID_TARGET)
                else -> {
                    val identity = normalizedEventKey?.let {
                        EventIdentity(expectedOwnerAppUserId, target, it)
                    }
                    if (identity != null && now != null) {
                        removeStaleEventKeysLocked(now)
                        val previous = recentEventKeys[identity]
                        if (previous != null) {
                            val age = now - previous
                            if (age >= 0L && age < duplicateTtlMs) {
                                return@synchronized ChatActiveSectionPreSyncScheduleResult
                                    .DuplicateIgnored
                            }
                            recentEventKeys.remove(identity)
                        }
                    }
                    val existing = targetStates[target]
                    val scheduleResult = when (existing?.phase) {
                        TargetPhase.RUNNING -> {
                            // Another pass runs once the current one finishes.
                            existing.dirty = true
                            ChatActiveSectionPreSyncScheduleResult.Coalesced
                        }
                        // The target is already waiting to start, so nothing changes.
                        TargetPhase.QUEUED -> ChatActiveSectionPreSyncScheduleResult.Coalesced
                        null -> when {
                            runningTargets < maxParallelTargets -> {
                                targetStates[target] = TargetState(TargetPhase.RUNNING)
                                runningTargets += 1
                                launch = newLaunchSpecLocked(expectedOwnerAppUserId, target)
                                ChatActiveSectionPreSyncScheduleResult.Started
                            }
                            // Returning here skips recording the event key, so a retry with the
                            // same key is not treated as a duplicate.
                            pendingTargets.size >= maxQueuedTargets -> {
                                return@synchronized ChatActiveSectionPreSyncScheduleResult
                                    .Rejected(ERROR_QUEUE_FULL)
                            }
                            else -> {
                                targetStates[target] = TargetState(TargetPhase.QUEUED)
                                pendingTargets.addLast(target)
                                ChatActiveSectionPreSyncScheduleResult.Queued
                            }
                        }
                    }
                    // The key is recorded for Started, Queued and Coalesced alike.
                    if (identity != null && now != null) {
                        rememberEventKeyLocked(identity, now)
                    }
                    scheduleResult
                }
            }
        }
        // The job is launched only after the lock is released; launchSync takes the lock again
        // itself.
        launch?.let(::launchSync)
        return result
    }

    /**
     * Suspends until the target goes idle. The result is Quiescent when a pass ends with no rerun
     * pending, or Rejected when the owner changes or the scheduler stops.
     */
    internal suspend fun awaitTargetQuiescence(
        expectedOwnerAppUserId: Long,
        target: ChatLocalCacheTarget,
    ): ChatActiveSectionPreSyncAwaitResult {
        if (expectedOwnerAppUserId <= 0L) {
            return ChatActiveSectionPreSyncAwaitResult.Rejected(ERROR_BAD_OWNER)
        }
        val ownerAtAwait = currentOwnerAppUserId()
        val immediate: ChatActiveSectionPreSyncAwaitResult?
        val deferred = synchronized(lock) {
            immediate = when {
                activeOwnerAppUserId != expectedOwnerAppUserId ->
                    ChatActiveSectionPreSyncAwaitResult.Rejected(ERROR_OWNER_INACTIVE)
                ownerAtAwait != expectedOwnerAppUserId ->
                    ChatActiveSectionPreSyncAwaitResult.Rejected(ERROR_OWNER_CHANGED)
                !isValidTarget(expectedOwnerAppUserId, target) ->
                    ChatActiveSectionPreSyncAwaitResult.Rejected(ERROR_INVALID_TARGET)
                targetStates[target] == null -> ChatActiveSectionPreSyncAwaitResult.NotPending
                else -> null
            }
            if (immediate != null) {
                null
            } else {
                CompletableDeferred<ChatActiveSectionPreSyncAwaitResult>().also { created ->
                    targetWaiters.getOrPut(target, ::LinkedHashSet).add(created)
                }
            }
        }
        immediate?.let { return it }
        val waitingDeferred = checkNotNull(deferred)
        // The finally block drops the waiter even when the caller is cancelled, so targetWaiters
        // does not keep entries nobody awaits.
        return try {
            waitingDeferred.await()
        } finally {
            synchronized(lock) {
                targetWaiters[target]?.remove(waitingDeferred)
                if (targetWaiters[target]?.isEmpty() == true) {
                    targetWaiters.remove(target)
                }
            }
        }
    }

    /**
     * The job is LAZY so its body cannot run before it is registered and its completion handler is
     * attached. If registration fails, the job is cancelled before it ever starts and the reserved
     * slot is handed back.
     */
    private fun launchSync(spec: LaunchSpec) {
        val job = callerScope.launch(start = CoroutineStart.LAZY) {
            try {
                syncOperation.synchronize(spec.ownerAppUserId, spec.target)
            } catch (throwable: Throwable) {
                // Cancellation and VM errors propagate. Any other failure is logged, and the pass
                // is treated as finished.
                if (throwable is CancellationException || throwable is VirtualMachineError) {
                    throw throwable
                }
                Log.w(TAG, "Active-section pre-sync operation failed")
            }
        }
        var registered = false
        synchronized(lock) {
            val state = targetStates[spec.target]
            if (
                !job.isCancelled &&
                activeOwnerAppUserId == spec.ownerAppUserId &&
                generation == spec.generation &&
                state?.phase == TargetPhase.RUNNING &&
                schedulerJobs[spec.target] == null
            ) {
                schedulerJobs[spec.target] = RunningJob(spec.runId, job)
                registered = true
            }
        }
        if (!registered) {
            job.cancel()
            finishUnregisteredLaunch(spec)
            return
        }
        // Fires on normal end, failure or cancellation alike, so the slot is always handed back
        // through finishSync.
        job.invokeOnCompletion {
            finishSync(spec)
        }
        job.start()
    }

    /**
     * A completion whose runId, generation or owner no longer matches belongs to a pass already
     * discarded by a reset, and is ignored.
     */
    private fun finishSync(spec: LaunchSpec) {
        val ownerAtCompletion = currentOwnerAppUserId()
        val jobsToCancel = mutableListOf<Job>()
        val launches = mutableListOf<LaunchSpec>()
        val waitersToCancel = mutableListOf<CompletableDeferred<ChatActiveSectionPreSyncAwaitResult>>()
        val waitersToComplete = mutableListOf<CompletableDeferred<ChatActiveSectionPreSyncAwaitResult>>()
        synchronized(lock) {
            val job = schedulerJobs[spec.target]
            if (
                job == null ||
                job.runId != spec.runId ||
                spec.generation != generation ||
                spec.ownerAppUserId != activeOwnerAppUserId
            ) {
                return
            }
            schedulerJobs.remove(spec.target)
            // The clamp keeps the count from going below zero.
            runningTargets = (runningTargets - 1).coerceAtLeast(0)
            // The owner changed while the pass ran. Everything is cleared and the owner becomes
            // inactive, so later requests fail until activateOwner is called again.
            if (ownerAtCompletion != spec.ownerAppUserId) {
                // The signed-in user changed while syncing: drop everything.
                generation += 1L
                activeOwnerAppUserId = 0L
                val cleared = clearStateLocked()
                jobsToCancel += cleared.jobs
                waitersToCancel += cleared.waiters
            } else {
                val state = targetStates[spec.target]
                // A dirty target goes to the back of the queue rather than rerunning at once, so
                // targets already waiting start first. Its waiters stay suspended because it is
                // not idle.
                if (state?.phase == TargetPhase.RUNNING && state.dirty) {
                    state.phase = TargetPhase.QUEUED
                    state.dirty = false
                    pendingTargets.addLast(spec.target)
                } else {
                    targetStates.remove(spec.target)
                    waitersToComplete += takeTargetWaitersLocked(spec.target)
                }
                // This also refills the slot that was just freed.
                drainQueueLocked(launches)
            }
        }
        cancelJobs(jobsToCancel)
        completeWaiters(
            waitersToCancel,
            ChatActiveSectionPreSyncAwaitResult.Rejected(ERROR_OWNER_CHANGED),
        )
        completeWaiters(
            waitersToComplete,
            ChatActiveSectionPreSyncAwaitResult.Quiescent,
        )
        launches.forEach(::launchSync)
    }

    /**
     * Rolls back the slot reserved by request or drainQueueLocked when launchSync could not
     * register the job. A job already registered for the target means this launch never owned the
     * slot, so nothing is undone.
     */
    private fun finishUnregisteredLaunch(spec: LaunchSpec) {
        val launches = mutableListOf<LaunchSpec>()
        val waiters = mutableListOf<CompletableDeferred<ChatActiveSectionPreSyncAwaitResult>>()
        synchronized(lock) {
            val state = targetStates[spec.target]
            if (
                spec.generation != generation ||
                spec.ownerAppUserId != activeOwnerAppUserId ||
                state?.phase != TargetPhase.RUNNING ||
                schedulerJobs[spec.target] != null
            ) {
                return
            }
            runningTargets = (runningTargets - 1).coerceAtLeast(0)
            if (state.dirty) {
                state.phase = TargetPhase.QUEUED
                state.dirty = false
                pendingTargets.addLast(spec.target)
            } else {
                targetStates.remove(spec.target)
                waiters += takeTargetWaitersLocked(spec.target)
            }
            drainQueueLocked(launches)
        }
        completeWaiters(waiters, ChatActiveSectionPreSyncAwaitResult.Quiescent)
        launches.forEach(::launchSync)
    }

    /**
     * Example: maxParallelTargets 2, one target running, queue [A, B]. A starts and the count
     * reaches 2, so B keeps waiting.
     */
    private fun drainQueueLocked(launches: MutableList<LaunchSpec>) {
        while (runningTargets < maxParallelTargets && pendingTargets.isNotEmpty()) {
            val next = pendingTargets.removeFirst()
            val state = targetStates[next]
            if (state?.phase != TargetPhase.QUEUED) continue
            state.phase = TargetPhase.RUNNING
            // The dirty flag is cleared here; requests made during this pass set it again.
            state.dirty = false
            runningTargets += 1
            launches += newLaunchSpecLocked(activeOwnerAppUserId, next)
        }
    }

    private fun newLaunchSpecLocked(
        ownerAppUserId: Long,
        target: ChatLocalCacheTarget,
    ): LaunchSpec {
        val runId = nextRunId
        // Run ids wrap back to 1 after Long.MAX_VALUE, so they stay positive.
        nextRunId = if (nextRunId == Long.MAX_VALUE) 1L else nextRunId + 1L
        return LaunchSpec(ownerAppUserId, target, generation, runId)
    }

    /**
     * Keeps only entries whose age lies in [0, duplicateTtlMs); an entry stamped later than now is
     * also dropped.
     */
    private fun removeStaleEventKeysLocked(now: Long) {
        val iterator = recentEventKeys.entries.iterator()
        while (iterator.hasNext()) {
            val (_, seenAt) = iterator.next()
            val age = now - seenAt
            if (age !in 0 until duplicateTtlMs) {
                iterator.remove()
            }
        }
    }

    /**
     * Eviction removes the first entry in iteration order, the oldest. With the default 128,
     * recording a 129th key drops the oldest one.
     */
    private fun rememberEventKeyLocked(identity: EventIdentity, now: Long) {
        recentEventKeys[identity] = now
        // Evict the oldest keys beyond the limit.
        while (recentEventKeys.size > maxRememberedEventKeys) {
            val iterator = recentEventKeys.entries.iterator()
            if (!iterator.hasNext()) break
            iterator.next()
            iterator.remove()
        }
    }

    /**
     * Jobs and waiters are copied out before the maps are cleared, so the caller can cancel and
     * complete them after releasing the lock. Clearing recentEventKeys also resets duplicate
     * detection.
     */
    private fun clearStateLocked(): ClearedState {
        val jobs = schedulerJobs.values.map { it.job }
        val waiters = targetWaiters.values.flatMap { it.toList() }
        schedulerJobs.clear()
        targetStates.clear()
        pendingTargets.clear()
        recentEventKeys.clear()
        targetWaiters.clear()
        runningTargets = 0
        return ClearedState(jobs, waiters)
    }

    private fun takeTargetWaitersLocked(
        target: ChatLocalCacheTarget,
    ): List<CompletableDeferred<ChatActiveSectionPreSyncAwaitResult>> {
        return targetWaiters.remove(target)?.toList().orEmpty()
    }

    private fun cancelJobs(jobs: List<Job>) {
        jobs.forEach { it.cancel() }
    }

    private fun completeWaiters(
        waiters: List<CompletableDeferred<ChatActiveSectionPreSyncAwaitResult>>,
        result: ChatActiveSectionPreSyncAwaitResult,
    ) {
        waiters.forEach { it.complete(result) }
    }

    /**
     * The target must pass its own validate check and belong to the expected owner. A room_chat
     * target also needs a positive roomChatId.
     */
    private fun isValidTarget(
        expectedOwnerAppUserId: Long,
        target: ChatLocalCacheTarget,
    ): Boolean {
        return target.validate() &&
            target.ownerAppUserId == expectedOwnerAppUserId &&
            (target.targetType != "room_chat" || target.roomChatId > 0L)
    }

    /**
     * launchSync discards the returned result; only failures are logged.
     */
    internal interface SyncOperation {
        suspend fun synchronize(
            expectedOwnerAppUserId: Long,
            target: ChatLocalCacheTarget,
        ): ChatActiveSectionPreSyncResult
    }

    private enum class TargetPhase { QUEUED, RUNNING }

    /**
     * dirty is set when a request arrives during a run, and asks for exactly one more pass however
     * many requests came in.
     */
    private data class TargetState(
        var phase: TargetPhase,
        var dirty: Boolean = false,
    )

    private data class RunningJob(
        val runId: Long,
        val job: Job,
    )

    /**
     * Duplicate detection is scoped by owner and target, so the same key on another target counts
     * as new.
     */
    private data class EventIdentity(
        val ownerAppUserId: Long,
        val target: ChatLocalCacheTarget,
        val eventKey: String,
    )

    /**
     * Captures the generation and runId at scheduling time so later steps can tell whether this
     * pass is still current.
     */
    private data class LaunchSpec(
        val ownerAppUserId: Long,
        val target: ChatLocalCacheTarget,
        val generation: Long,
        val runId: Long,
    )

    private data class ClearedState(
        val jobs: List<Job>,
        val waiters: List<CompletableDeferred<ChatActiveSectionPreSyncAwaitResult>>,
    )

    private companion object {
        const val TAG = "ChatPreSyncScheduler"
        const val DEFAULT_MAX_PARALLEL_TARGETS = 2
        const val DEFAULT_MAX_QUEUED_TARGETS = 32
        const val DEFAULT_DUPLICATE_TTL_MS = 10_000L
        const val DEFAULT_MAX_REMEMBERED_EVENT_KEYS = 128

        /**
         * These codes are the reasons carried by the Rejected results.
         */
        const val ERROR_BAD_OWNER = "bad_owner"
        const val ERROR_OWNER_INACTIVE = "owner_inactive"
        const val ERROR_OWNER_CHANGED = "owner_changed"
        const val ERROR_SCHEDULER_STOPPED = "scheduler_stopped"
        const val ERROR_INVALID_TARGET = "invalid_target"
        const val ERROR_QUEUE_FULL = "pre_sync_queue_full"
    }
}
