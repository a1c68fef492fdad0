/*
 * Runs background preview warmups for chat media, keyed to one target at a time, and starts them
 * only after the list has stayed idle for a short grace period. submitIdle filters and ranks
 * candidates, stores a plan signature and arms a delayed gate. The gate drains the queue only if
 * the target, the signature and the motion flag are unchanged. pauseForMotion cancels the gate and
 * drops the queue but lets running jobs finish, while clear resets everything. Each task runs on
 * the IO dispatcher, and its completion is handled back on scope, where it marks the identity
 * completed or cooling down and then drains again.
 */
package ru.ralmeno.app

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * When diagnostics is null, every recording call below is skipped.
 */
internal class ChatDirectionalMediaWarmupCoordinator(
    private val scope: CoroutineScope,
    private val diagnostics: ChatStaticMediaRecyclerDiagnostics? = null,
) {
    internal enum class Direction {
        OLDER,
        NEWER,
        IDLE,
    }

    /**
     * The token strings are what diagnostics receives for launches and results.
     */
    internal enum class Kind(val token: String) {
        STATIC("static"),
        ANIMATED_IMAGE("image_gif"),
        VIDEO_GIF("video_gif"),
    }

    internal enum class Quality(val token: String) {
        PREVIEW("preview"),
    }

    /**
     * identity keys deduplication and all per-item state. A task returning false or throwing
     * counts as a failure.
     */
    internal data class Candidate(
        val identity: String,
        val kind: Kind,
        val quality: Quality = Quality.PREVIEW,
        val task: suspend () -> Boolean,
    )

    private data class ActiveWarmup(
        val candidate: Candidate,
        val job: Job,
    )

    /**
     * An empty targetKey means no target is set, and blank targets passed in are ignored.
     */
    private var targetKey = ""
    private var queued: List<Candidate> = emptyList()
    private val active = LinkedHashMap<String, ActiveWarmup>()
    /**
     * Holds at most MAX_COMPLETED_IDENTITIES entries, evicting the oldest insertion first.
     */
    private val completed = LinkedHashSet<String>()
    /**
     * Maps an identity to the uptime deadline before which it is not relaunched.
     */
    private val failedUntilMs = LinkedHashMap<String, Long>()
    /**
     * Makes a repeated identical idle submission a no-op. Resetting it to empty forces the next
     * submitIdle to re-plan.
     */
    private var lastPlanSignature = ""
    private var idleGateJob: Job? = null
    private var motionSuppressed = false

    fun submitIdle(targetKey: String, candidates: List<Candidate>) {
        val cleanTarget = targetKey.trim()
        if (cleanTarget.isBlank()) return
        // Switching targets drops all state and cancels running jobs.
        if (this.targetKey != cleanTarget) {
            clear()
            this.targetKey = cleanTarget
        }
        motionSuppressed = false
        // Completed identities are removed before ranking, so the limited slots go to items not
        // yet warmed.
        val filtered = candidates.filterNot { candidate -> completed.contains(candidate.identity) }
        val prioritized = prioritizeCandidates(filtered)
        // For example, candidates a then b give the signature "IDLE|a|b".
        val planSignature = buildString {
            append("IDLE")
            prioritized.forEach { candidate -> append('|').append(candidate.identity) }
        }
        // An identical plan leaves the existing gate and queue untouched.
        if (planSignature == lastPlanSignature) return

        lastPlanSignature = planSignature
        // Items already running are excluded so they are not launched twice.
        queued = prioritized.filterNot { candidate -> active.containsKey(candidate.identity) }
        diagnostics?.recordDirectionalWarmupPlan(Direction.IDLE.name.lowercase(), queued.size + active.size, active.size)
        armIdleGate(cleanTarget, planSignature)
    }

    fun pauseForMotion(targetKey: String) {
        val cleanTarget = targetKey.trim()
        if (cleanTarget.isBlank()) return
        // A different existing target resets all state, while an unset target is simply adopted.
        if (this.targetKey.isNotBlank() && this.targetKey != cleanTarget) {
            clear()
            this.targetKey = cleanTarget
        } else if (this.targetKey.isBlank()) {
            this.targetKey = cleanTarget
        }
        // Only the gate and the queue are dropped here. Active jobs keep running.
        idleGateJob?.cancel()
        idleGateJob = null
        queued = emptyList()
        // Clearing the signature lets the next submitIdle with the same candidates re-plan.
        lastPlanSignature = ""
        // Motion is reported once per episode, until submitIdle or clear resets the flag.
        if (!motionSuppressed) {
            motionSuppressed = true
            diagnostics?.recordDirectionalWarmupMotionSuppressed()
        }
    }

    fun clear() {
        idleGateJob?.cancel()
        idleGateJob = null
        // Cancelled jobs still run their completion handler, but it sees the changed target and
        // skips bookkeeping.
        active.values.forEach { warmup -> warmup.job.cancel() }
        active.clear()
        completed.clear()
        queued = emptyList()
        failedUntilMs.clear()
        targetKey = ""
        lastPlanSignature = ""
        motionSuppressed = false
    }

    // Waits for a short stable idle period before draining; a newer plan or motion cancels it.
    private fun armIdleGate(expectedTarget: String, expectedSignature: String) {
        // Re-arming replaces any earlier pending gate.
        idleGateJob?.cancel()
        idleGateJob = scope.launch {
            delay(STABLE_IDLE_WARMUP_GRACE_MS)
            idleGateJob = null
            // Guards against the target, the plan or motion having changed during the delay.
            if (targetKey != expectedTarget || lastPlanSignature != expectedSignature || motionSuppressed) return@launch
            drain()
        }
    }

    private fun drain() {
        if (targetKey.isBlank() || motionSuppressed) return
        val now = SystemClock.uptimeMillis()
        // The loop fills free slots one at a time and returns as soon as no queued item is
        // eligible. Items still cooling down stay in the queue.
        while (active.size < MAX_CONCURRENT_WARMUPS) {
            val candidate = queued.firstOrNull { item ->
                !active.containsKey(item.identity) &&
                    !completed.contains(item.identity) &&
                    (failedUntilMs[item.identity] ?: 0L) <= now
            } ?: return
            // Removes every queued entry with this identity before launching.
            queued = queued.filterNot { item -> item.identity == candidate.identity }
            diagnostics?.recordDirectionalWarmupLaunch(candidate.kind.token, candidate.quality.token)
            val launchTarget = targetKey
            // Written by the IO job and read by the completion handler. It stays null if the job
            // is cancelled before the task returns.
            var result: Boolean? = null
            val job = scope.launch(Dispatchers.IO) {
                result = try {
                    candidate.task()
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (_: Throwable) {
                    false
                }
            }
            active[candidate.identity] = ActiveWarmup(candidate, job)
            diagnostics?.recordDirectionalWarmupActive(active.size)
            // The handler may run on any thread, so the state changes are relaunched on scope.
            job.invokeOnCompletion { throwable ->
                scope.launch {
                    // Removes the entry only if it still belongs to this job.
                    if (active[candidate.identity]?.job === job) active.remove(candidate.identity)
                    if (targetKey != launchTarget) return@launch
                    // A null throwable means the job finished normally. A cancelled job records
                    // neither success nor failure.
                    if (throwable == null) {
                        result?.also { ready ->
                            if (ready) {
                                failedUntilMs.remove(candidate.identity)
                                completed.add(candidate.identity)
                                // For example, adding the 97th identity evicts the oldest one.
                                while (completed.size > MAX_COMPLETED_IDENTITIES) {
                                    completed.remove(completed.first())
                                }
                            } else {
                                // For example, a failure at uptime 10,000 makes the item eligible
                                // again from 12,000. The signature reset lets an identical
                                // submitIdle re-arm the gate.
                                failedUntilMs[candidate.identity] = SystemClock.uptimeMillis() + FAILURE_RETRY_COOLDOWN_MS
                                lastPlanSignature = ""
                            }
                            diagnostics?.recordDirectionalWarmupResult(candidate.kind.token, candidate.quality.token, ready)
                        }
                    }
                    // Chains straight into the next queued item.
                    if (targetKey == launchTarget && !motionSuppressed) {
                        drain()
                    }
                }
            }
        }
    }

    internal companion object {
        const val MAX_IDLE_PREVIEW_CANDIDATES = 4
        const val PREVIEW_TARGET_PX = 96
        const val FORWARD_SCAN_ROWS = 36
        const val REVERSE_SCAN_ROWS = 8
        const val STABLE_IDLE_WARMUP_GRACE_MS = 120L
        const val MAX_CONCURRENT_WARMUPS = 1
        const val FAILURE_RETRY_COOLDOWN_MS = 2_000L
        const val MAX_COMPLETED_IDENTITIES = 96

        /**
         * Deduplicates by trimmed identity, keeping the first occurrence, then takes non-static
         * kinds in input order followed by static ones, up to limit. For example, [S1, V1, S2, G1]
         * with limit 4 becomes [V1, G1, S1, S2].
         */
        fun prioritizeCandidates(candidates: List<Candidate>, limit: Int = MAX_IDLE_PREVIEW_CANDIDATES): List<Candidate> {
            if (limit <= 0 || candidates.isEmpty()) return emptyList()
            val unique = LinkedHashMap<String, Candidate>()
            candidates.forEach { candidate ->
                val identity = candidate.identity.trim()
                if (identity.isNotBlank()) unique.putIfAbsent(identity, candidate)
            }
            val animated = ArrayList<Candidate>(limit.coerceAtMost(unique.size))
            unique.values.forEach { candidate ->
                if (candidate.kind != Kind.STATIC && animated.size < limit) animated.add(candidate)
            }
            unique.values.forEach { candidate ->
                if (candidate.kind == Kind.STATIC && animated.size < limit) animated.add(candidate)
            }
            return animated
        }

        // Scans ahead in the scroll direction first, then the visible rows, then a short range behind.
        fun orderedPositions(itemCount: Int, firstVisible: Int, lastVisible: Int, direction: Direction): IntArray {
            // A negative or inverted visible range, or an empty list, yields no positions.
            if (itemCount <= 0 || firstVisible < 0 || lastVisible < firstVisible) return IntArray(0)
            val first = firstVisible.coerceIn(0, itemCount - 1)
            // lastVisible is clamped into first until itemCount - 1, so an oversized range is
            // trimmed to the list end.
            val last = lastVisible.coerceIn(first, itemCount - 1)
            val output = ArrayList<Int>(last - first + 1 + FORWARD_SCAN_ROWS + REVERSE_SCAN_ROWS)
            when (direction) {
                Direction.NEWER -> {
                    // For example, with itemCount 100 and visible rows 10 to 14, the order is
                    // 15..50, then 10..14, then 9 down to 2.
                    val forwardEnd = (last + FORWARD_SCAN_ROWS).coerceAtMost(itemCount - 1)
                    if (last + 1 <= forwardEnd) output += (last + 1..forwardEnd)
                    if (first <= last) output += (first..last)
                    val reverseStart = (first - REVERSE_SCAN_ROWS).coerceAtLeast(0)
                    if (first - 1 >= reverseStart) output += (first - 1 downTo reverseStart)
                }
                Direction.OLDER -> {
                    // Same example: 9 down to 0 (the start is clamped), then 10..14, then 15..22.
                    val forwardStart = (first - FORWARD_SCAN_ROWS).coerceAtLeast(0)
                    if (first - 1 >= forwardStart) output += (first - 1 downTo forwardStart)
                    if (first <= last) output += (first..last)
                    val reverseEnd = (last + REVERSE_SCAN_ROWS).coerceAtMost(itemCount - 1)
                    if (last + 1 <= reverseEnd) output += (last + 1..reverseEnd)
                }
                Direction.IDLE -> {
                    // Visible rows come first, then up to FORWARD_SCAN_ROWS older rows, then up to
                    // REVERSE_SCAN_ROWS newer rows.
                    if (first <= last) output += (first..last)
                    val olderStart = (first - FORWARD_SCAN_ROWS).coerceAtLeast(0)
                    if (first - 1 >= olderStart) output += (first - 1 downTo olderStart)
                    val newerEnd = (last + REVERSE_SCAN_ROWS).coerceAtMost(itemCount - 1)
                    if (last + 1 <= newerEnd) output += (last + 1..newerEnd)
                }
            }
            // distinct keeps the first occurrence of each position, so the order is preserved.
            return output.distinct().toIntArray()
        }
    }

    /**
     * These expose internal sizes for tests only.
     */
    internal fun activeCountForTest(): Int = active.size
    internal fun queuedCountForTest(): Int = queued.size
    internal fun completedCountForTest(): Int = completed.size
}
