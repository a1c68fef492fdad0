/*
 * Tracks, for each chat target, the highest message boundary seen locally and the highest
 * confirmed by the server, and sends acknowledgements one at a time on the given scope. Public
 * calls update the shared states map and then call schedule, which launches a debounce coroutine
 * that runs launchNext. A finished request updates its state and calls schedule again, so sends
 * chain until nothing runnable is left. The generation counter is bumped on release and on owner
 * change, so results from requests started earlier are dropped. The retryAllowed flag stops a
 * failed target from resending until a later request, activation or transport change sets it
 * again.
 */
package ru.ralmeno.app

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Coordinates read acknowledgements for chat targets.
 *
 * Per-target boundaries remain independent and the confirmed boundary only moves
 * forward. At most one acknowledgement request is in flight at a time.
 */
internal class ChatReadAckCoordinator(
    private val scope: CoroutineScope,
    private val acknowledge: suspend (Target, Long) -> ChatMessageReadAckApiClient.Result =
        { target, boundary ->
            ChatMessageReadAckApiClient.acknowledge(
                target.ownerAppUserId,
                target.roomId,
                target.roomChatId,
                boundary
            )
        },
    private val onConfirmed: (Target, Long) -> Unit = { _, _ -> },
    private val onFailure: (Target, String) -> Unit = { _, _ -> }
) {
    data class Target(
        val ownerAppUserId: Long,
        val roomId: Long,
        val roomChatId: Long
    ) {
        /**
         * A room chat id of zero counts as valid, but owner and room ids must be positive.
         */
        val isValid: Boolean get() = ownerAppUserId > 0L && roomId > 0L && roomChatId >= 0L
    }

    data class Snapshot(
        val requestedBoundary: Long,
        val confirmedBoundary: Long,
        val retryAllowed: Boolean
    )

    // touchedOrder takes its values from touchSequence and is used to order targets by how
    // recently they were touched.
    internal data class TargetState(
        var requestedBoundary: Long = 0L,
        var confirmedBoundary: Long = 0L,
        var retryAllowed: Boolean = true,
        var touchedOrder: Long = 0L
    )

    // Captured when a request starts and compared when its result arrives.
    private var generation: Long = 0L
    private var released = false
    private var transportAvailable = true
    // Completed inactive entries are removed after a success, or by pruning once the map holds
    // more than MAX_TRACKED_TARGETS entries.
    private val states = LinkedHashMap<Target, TargetState>()
    private var activeTarget: Target? = null
    private var touchSequence = 0L
    private var debounceJob: Job? = null
    // At most one request runs because schedule and launchNext both return while this job is
    // active.
    private var requestJob: Job? = null

    fun activate(target: Target) {
        if (released || !target.isValid) return
        activeTarget?.let { current ->
            if (current.ownerAppUserId != target.ownerAppUserId) {
                // A different owner invalidates all tracked state and pending work.
                clearForOwnerChange()
            }
        }
        activeTarget = target
        stateFor(target).also { state ->
            state.retryAllowed = true
            state.touchedOrder = nextTouchOrder()
        }
        // Pruning runs only here, so the map can briefly hold more entries than the limit.
        pruneCompletedInactiveStates()
    }

    /** Raises the requested boundary monotonically and schedules a send if it is ahead of the confirmed one. */
    fun requestVisibleBoundary(target: Target, boundary: Long, immediate: Boolean = false) {
        if (released || !target.isValid || boundary <= 0L) return
        // Activating first means an owner switch clears old state before this boundary is
        // recorded.
        activate(target)
        val state = stateFor(target)
        // For example, with 50 requested, a call with 40 keeps 50, but it still re-enables retry
        // and can schedule a send.
        if (boundary > state.requestedBoundary) {
            state.requestedBoundary = boundary
        }
        state.retryAllowed = true
        state.touchedOrder = nextTouchOrder()
        if (state.requestedBoundary <= state.confirmedBoundary) return
        // Each scheduled call cancels the pending debounce, so a burst of calls sends once, 320 ms
        // after the last one.
        schedule(if (immediate) 0L else DEBOUNCE_MS)
    }

    fun setTransportAvailable(available: Boolean) {
        if (released) return
        val changed = transportAvailable != available
        transportAvailable = available
        // Only the debounce is cancelled, and a request already in flight runs to completion.
        if (!available) {
            debounceJob?.cancel()
            debounceJob = null
            return
        }
        if (changed) {
            states.values.forEach { state ->
                if (state.requestedBoundary > state.confirmedBoundary) {
                    state.retryAllowed = true
                }
            }
        }
        // When nothing changed, a schedule is still needed if runnable work is pending.
        if (changed || hasRunnablePending()) {
            schedule(delayMs = 0L)
        }
    }

    fun release() {
        if (released) return
        released = true
        // The bump drops the result of a request that completes despite the cancel.
        generation += 1L
        debounceJob?.cancel()
        requestJob?.cancel()
        debounceJob = null
        requestJob = null
        states.clear()
        activeTarget = null
    }

    internal fun snapshot(target: Target): Snapshot? =
        states[target]?.let { Snapshot(it.requestedBoundary, it.confirmedBoundary, it.retryAllowed) }

    private fun schedule(delayMs: Long) {
        // An early return while a request runs loses nothing, because that request calls schedule
        // when it finishes.
        if (released || !transportAvailable || requestJob?.isActive == true || !hasRunnablePending()) return
        debounceJob?.cancel()
        debounceJob = scope.launch {
            if (delayMs > 0L) {
                delay(delayMs)
            }
            debounceJob = null
            launchNext()
        }
    }

    private fun launchNext() {
        if (released || !transportAvailable || requestJob?.isActive == true) return
        val target = nextPendingTarget() ?: return
        val state = states[target] ?: return
        val boundary = state.requestedBoundary
        if (boundary <= state.confirmedBoundary || !state.retryAllowed) return
        // Cleared before sending so the same target is not picked again, and the result decides
        // whether it may run again.
        state.retryAllowed = false
        val requestGeneration = generation
        // Starting lazily ensures requestJob holds this job before its body can run and set the
        // field back to null.
        requestJob = scope.launch(start = CoroutineStart.LAZY) {
            val result = try {
                acknowledge(target, boundary)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                ChatMessageReadAckApiClient.Result.Failure(ERROR_REQUEST_EXCEPTION)
            }
            requestJob = null
            if (released || requestGeneration != generation) return@launch
            val currentState = states[target] ?: return@launch
            when (result) {
                is ChatMessageReadAckApiClient.Result.Success -> {
                    val previousConfirmed = currentState.confirmedBoundary
                    // Example: if confirmed is 40 and the server returns 35, confirmed stays 40
                    // and onConfirmed is not called. If the server returns 60 while 80 is
                    // requested, confirmed becomes 60 and 80 is sent next.
                    val confirmed = maxOf(previousConfirmed, result.effectiveLastReadMessageId)
                    currentState.confirmedBoundary = confirmed
                    currentState.retryAllowed = currentState.requestedBoundary > confirmed
                    currentState.touchedOrder = nextTouchOrder()
                    if (confirmed > previousConfirmed) {
                        onConfirmed(target, confirmed)
                    }
                    if (currentState.requestedBoundary > currentState.confirmedBoundary) {
                        schedule(delayMs = 0L)
                    } else {
                        // Both branches schedule again so other pending targets get their turn.
                        removeCompletedInactiveState(target)
                        schedule(delayMs = 0L)
                    }
                }

                is ChatMessageReadAckApiClient.Result.Failure -> {
                    if (result.error == ERROR_OWNER_CHANGED) {
                        // An owner change wipes all state and does not call onFailure.
                        clearForOwnerChange()
                    } else {
                        // Do not immediately retry a failed target.
                        currentState.retryAllowed = false
                        currentState.touchedOrder = nextTouchOrder()
                        onFailure(target, result.error)
                        schedule(delayMs = 0L)
                    }
                }
            }
        }
        requestJob?.start()
    }

    // The active target wins; otherwise the runnable target with the oldest touchedOrder goes
    // next.
    private fun nextPendingTarget(): Target? {
        activeTarget?.let { target ->
            if (isRunnablePending(target)) return target
        }
        return states.entries
            .filter { (_, state) -> state.retryAllowed && state.requestedBoundary > state.confirmedBoundary }
            .minByOrNull { (_, state) -> state.touchedOrder }
            ?.key
    }

    private fun hasRunnablePending(): Boolean =
        states.values.any { it.retryAllowed && it.requestedBoundary > it.confirmedBoundary }

    private fun isRunnablePending(target: Target): Boolean {
        val state = states[target] ?: return false
        return state.retryAllowed && state.requestedBoundary > state.confirmedBoundary
    }

    private fun stateFor(target: Target): TargetState =
        states.getOrPut(target) { TargetState(touchedOrder = nextTouchOrder()) }

    private fun clearForOwnerChange() {
        generation += 1L
        debounceJob?.cancel()
        requestJob?.cancel()
        debounceJob = null
        requestJob = null
        states.clear()
        activeTarget = null
    }

    private fun removeCompletedInactiveState(target: Target) {
        // The active target keeps its state even when it is fully confirmed.
        if (target == activeTarget) return
        val state = states[target] ?: return
        if (state.requestedBoundary <= state.confirmedBoundary) {
            states.remove(target)
        }
    }

    private fun pruneCompletedInactiveStates() {
        if (states.size <= MAX_TRACKED_TARGETS) return
        // Example: with 34 entries, two of which are completed inactive ones, the two oldest by
        // touchedOrder are removed. Pending entries are never pruned, so the size can stay above
        // 32.
        val removable = states.entries
            .filter { (target, state) ->
                target != activeTarget && state.requestedBoundary <= state.confirmedBoundary
            }
            .sortedBy { (_, state) -> state.touchedOrder }
        for ((target, _) in removable) {
            if (states.size <= MAX_TRACKED_TARGETS) return
            states.remove(target)
        }
    }

    private fun nextTouchOrder(): Long {
        touchSequence += 1L
        return touchSequence
    }

    private companion object {
        /**
         * Debounce delay in milliseconds for sends that are not immediate.
         */
        const val DEBOUNCE_MS = 320L
        const val ERROR_REQUEST_EXCEPTION = "read_ack_request_exception"
        const val ERROR_OWNER_CHANGED = "owner_changed"
        const val MAX_TRACKED_TARGETS = 32
    }
}
