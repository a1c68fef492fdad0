/*
 * Keeps one chat transport running for the desired target while the app is in the foreground,
 * handing out leases stamped with a generation number. Each start goes through
 * Actions.startOrEnsure: success arms a watchdog that re-ensures the same lease, and failure arms
 * a one-shot retry. Any change of foreground state or target, and destroy, bumps the generation,
 * drops the lease, cancels pending callbacks and calls Actions.stop, so old leases and callbacks
 * then fail isCurrent.
 */
package ru.ralmeno.app

internal class ChatTargetTransportSupervisor(
    private val scheduler: Scheduler,
    private val actions: Actions,
    private val watchdogIntervalMs: Long = DEFAULT_WATCHDOG_INTERVAL_MS,
    private val retryDelayMs: Long = DEFAULT_RETRY_DELAY_MS
) {

    /**
     * Data-class equality lets isCurrent compare a caller's lease with activeLease by value.
     */
    data class Lease(
        val generation: Long,
        val target: ChatTarget
    )

    interface Scheduler {
        fun postDelayed(runnable: Runnable, delayMs: Long)
        fun remove(runnable: Runnable)
    }

    interface Actions {
        fun startOrEnsure(
            lease: Lease,
            reason: String,
            immediateRefresh: Boolean
        )

        fun stop(reason: String)
    }

    private var foreground = false
    private var destroyed = false

    // Bumped on every invalidation so stale leases and scheduled callbacks can be detected.
    private var generation = 0L
    /**
     * Kept while in the background, so a later setForeground(true) can start it without another
     * activateTarget.
     */
    private var desiredTarget: ChatTarget? = null
    private var activeLease: Lease? = null
    private var watchdogRunnable: Runnable? = null
    private var retryRunnable: Runnable? = null

    fun setForeground(active: Boolean, reason: String) {
        if (destroyed) return
        val changed = foreground != active
        // A repeated foreground signal acts as a health check, while a repeated background signal
        // is ignored.
        if (!changed) {
            if (active) reconcile("$reason:repeat")
            return
        }
        foreground = active
        if (!active) {
            invalidateAndStop(reason)
            return
        }
        startNewLeaseIfPossible(reason, immediateRefresh = true)
    }

    fun activateTarget(
        target: ChatTarget,
        reason: String,
        immediateRefresh: Boolean = false
    ) {
        if (destroyed) return
        if (!isUsable(target)) {
            clearTarget("$reason:invalid_target")
            return
        }
        val samePendingTarget = desiredTarget == target
        desiredTarget = target
        if (!foreground) return
        val current = activeLease
        // The same target with a current lease keeps running; otherwise the old transport is
        // stopped before the new lease starts, so the two never overlap.
        if (
            samePendingTarget &&
            current?.target == target &&
            current != null &&
            isCurrent(current)
        ) {
            return
        }
        invalidateAndStop("$reason:target_change")
        startNewLeaseIfPossible(reason, immediateRefresh)
    }

    fun clearTarget(reason: String) {
        if (destroyed) return
        desiredTarget = null
        invalidateAndStop(reason)
    }

    fun onNetworkAvailable(reason: String) {
        if (!shouldRun()) return
        val current = activeLease?.takeIf(::isCurrent)
        if (current != null) {
            issueStartOrEnsure(
                lease = current,
                reason = reason,
                immediateRefresh = true
            )
            return
        }
        startNewLeaseIfPossible(reason, immediateRefresh = true)
    }

    fun reconcile(reason: String) {
        if (destroyed) return
        if (!shouldRun()) {
            // Only tears down when a lease exists, so repeated reconciles in the background do not
            // call Actions.stop again.
            if (activeLease != null) invalidateAndStop(reason)
            return
        }
        val current = activeLease?.takeIf(::isCurrent)
        if (current != null) {
            issueStartOrEnsure(current, reason, immediateRefresh = false)
        } else {
            startNewLeaseIfPossible(reason, immediateRefresh = true)
        }
    }

    fun currentLeaseFor(target: ChatTarget): Lease? {
        val lease = activeLease ?: return null
        return lease.takeIf { it.target == target && isCurrent(it) }
    }

    /**
     * All conditions must hold: a generation-3 lease fails once invalidateAndStop moves the
     * generation to 4, even for an unchanged target.
     */
    fun isCurrent(lease: Lease): Boolean {
        return !destroyed &&
            foreground &&
            desiredTarget == lease.target &&
            activeLease == lease &&
            generation == lease.generation
    }

    fun isTargetAllowed(target: ChatTarget): Boolean {
        val lease = activeLease ?: return false
        return lease.target == target && isCurrent(lease)
    }

    fun hasActiveLease(): Boolean {
        return activeLease?.let(::isCurrent) == true
    }

    /**
     * One-way: afterwards every state-changing method returns early and isCurrent is false.
     */
    fun destroy(reason: String) {
        if (destroyed) return
        destroyed = true
        foreground = false
        desiredTarget = null
        generation++
        activeLease = null
        cancelScheduledWork()
        runCatching { actions.stop(reason) }
    }

    private fun shouldRun(): Boolean {
        return !destroyed &&
            foreground &&
            desiredTarget?.let(::isUsable) == true
    }

    private fun startNewLeaseIfPossible(
        reason: String,
        immediateRefresh: Boolean
    ) {
        if (!shouldRun()) return
        val target = desiredTarget ?: return
        // A fresh generation per lease lets callbacks captured for an earlier lease to the same
        // target be recognised as stale.
        generation += 1L
        val lease = Lease(
            generation = generation,
            target = target
        )
        activeLease = lease
        issueStartOrEnsure(lease, reason, immediateRefresh)
    }

    private fun issueStartOrEnsure(
        lease: Lease,
        reason: String,
        immediateRefresh: Boolean
    ) {
        // The first check skips stale leases. The second catches state changed during
        // startOrEnsure itself, such as a reentrant clearTarget, so nothing is scheduled for a
        // lease that died meanwhile.
        if (!isCurrent(lease)) return
        cancelRetry()
        val started = runCatching {
            actions.startOrEnsure(
                lease = lease,
                reason = reason,
                immediateRefresh = immediateRefresh
            )
        }.isSuccess
        if (!isCurrent(lease)) return
        if (started) {
            scheduleWatchdog(lease)
        } else {
            scheduleRetry(lease, reason)
        }
    }

    private fun scheduleWatchdog(lease: Lease) {
        watchdogRunnable?.let(scheduler::remove)
        // The runnable does not repost itself; issueStartOrEnsure arms the next one after each
        // success, so checks repeat each interval until a call fails or the lease ends.
        watchdogRunnable = Runnable {
            if (!isCurrent(lease)) return@Runnable
            issueStartOrEnsure(
                lease = lease,
                reason = "watchdog",
                immediateRefresh = false
            )
        }.also {
            // Clamping to 1 ms means a 0 or negative setting still posts a delayed callback.
            scheduler.postDelayed(it, watchdogIntervalMs.coerceAtLeast(MIN_SCHEDULE_DELAY_MS))
        }
    }

    private fun scheduleRetry(lease: Lease, reason: String) {
        retryRunnable?.let(scheduler::remove)
        retryRunnable = Runnable {
            retryRunnable = null
            if (!isCurrent(lease)) return@Runnable
            issueStartOrEnsure(
                lease = lease,
                reason = "$reason:retry",
                immediateRefresh = true
            )
        }.also {
            scheduler.postDelayed(it, retryDelayMs.coerceAtLeast(MIN_SCHEDULE_DELAY_MS))
        }
    }

    private fun invalidateAndStop(reason: String) {
        // The generation is bumped before stop runs, so anything stop triggers already sees no
        // current lease.
        generation++
        activeLease = null
        cancelScheduledWork()
        runCatching { actions.stop(reason) }
    }

    private fun cancelScheduledWork() {
        watchdogRunnable?.let(scheduler::remove)
        watchdogRunnable = null
        cancelRetry()
    }

    private fun cancelRetry() {
        retryRunnable?.let(scheduler::remove)
        retryRunnable = null
    }

    private fun isUsable(target: ChatTarget): Boolean {
        // For example roomId 0 is rejected, while roomChatId 0 is accepted.
        return target.roomId > 0L && target.roomChatId >= 0L
    }

    private companion object {
        const val DEFAULT_WATCHDOG_INTERVAL_MS = 15_000L
        const val DEFAULT_RETRY_DELAY_MS = 1_500L
        const val MIN_SCHEDULE_DELAY_MS = 1L
    }
}
