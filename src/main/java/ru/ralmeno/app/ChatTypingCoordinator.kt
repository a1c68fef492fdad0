/*
 * Drives one chat target's typing status through a Sender, with all delayed work posted on a
 * ChatTypingTaskScheduler. onTextChanged marks typing as desired, posts a first true send after
 * initialDelayMs and reposts an inactivity stop on each call. attemptTypingTrue then reposts
 * itself, after refreshIntervalMs when the send is accepted or after a retry delay when it is
 * refused or throws. stopInternal is the common exit: it cancels both pending runnables and sends
 * false only if a true send was accepted. After release, every public method except snapshot
 * returns at once.
 */
package ru.ralmeno.app

import org.json.JSONException

/**
 * Single-conversation typing status manager.
 *
 * While text is being entered, typing is confirmed and then refreshed at a fixed
 * cadence. One explicit stop is sent after an inactivity window.
 */
internal class ChatTypingCoordinator(
    private val scheduler: ChatTypingTaskScheduler,
    private val sender: Sender,
    private val initialDelayMs: Long = DEFAULT_INITIAL_DELAY_MS,
    private val refreshIntervalMs: Long = DEFAULT_REFRESH_INTERVAL_MS,
    private val inactivityStopMs: Long = DEFAULT_INACTIVITY_STOP_MS,
    retryDelaysMs: LongArray = DEFAULT_RETRY_DELAYS_MS
) {
    interface Sender {
        @Throws(JSONException::class)
        fun send(target: ChatTarget, isTyping: Boolean): Boolean
    }

    data class Snapshot(
        val target: ChatTarget?,
        val desiredTyping: Boolean,
        val confirmedTyping: Boolean,
        val lastAcceptedTypingAt: Long,
        val pendingCallbackCount: Int,
        val released: Boolean
    )

    /**
     * Each delay is raised to at least 1 ms, and an empty array becomes a single 2 200 ms delay,
     * so nextRetryDelayMs always has an element to index.
     */
    private val retryDelaysMs = retryDelaysMs
        .map { it.coerceAtLeast(MIN_SCHEDULE_DELAY_MS) }
        .ifEmpty { listOf(DEFAULT_REFRESH_INTERVAL_MS) }
    private var activeTarget: ChatTarget? = null
    private var desiredTyping = false
    /**
     * Set only when the sender accepted a true send; stopInternal sends false only while this is
     * set.
     */
    private var confirmedTyping = false
    /**
     * Scheduler time of the last accepted true send, reset to 0 on stop; only snapshot reads it.
     */
    private var lastAcceptedTypingAt = 0L
    private var retryIndex = 0
    private var released = false
    /**
     * Each is removed before being replaced or cleared, so at most one of each kind is pending.
     */
    private var trueRunnable: Runnable? = null
    private var stopRunnable: Runnable? = null

    fun onTargetChanged(target: ChatTarget) {
        // The same target is a no-op. A new target stops the old one first, and an unusable target
        // leaves no active target.
        if (released || activeTarget == target) return
        stopInternal(sendStop = true)
        activeTarget = target.takeIf(::isUsable)
    }

    /** Clears the active conversation and sends a best-effort stop if needed. */
    fun clearTarget(sendStop: Boolean = true) {
        if (released) return
        stopInternal(sendStop)
        activeTarget = null
    }

    fun onTextChanged(
        target: ChatTarget,
        rawText: CharSequence,
        editingMessage: Boolean
    ) {
        if (released) return
        if (ChatGhostModeStore.isGhostActive()) {
            stop(sendStop = true)
            return
        }
        if (activeTarget != target) onTargetChanged(target)
        // A target rejected by isUsable leaves activeTarget null, so nothing is scheduled.
        if (activeTarget != target) return

        // Editing an existing message, or text that is only whitespace such as "  ", counts as not
        // typing.
        val hasMeaningfulText = !editingMessage && rawText.any { !it.isWhitespace() }
        if (!hasMeaningfulText) {
            stop(sendStop = true)
            return
        }

        // Only the first keystroke of a burst schedules the initial send. Later keystrokes just
        // push the inactivity deadline back; with the defaults, keys at 0 and 3 000 ms end typing
        // at 6 200 ms.
        if (!desiredTyping) {
            desiredTyping = true
            retryIndex = 0
            scheduleTrue(initialDelayMs)
        }
        scheduleInactivityStop()
    }

    /** Reattempts immediately without resetting keystroke inactivity. */
    fun onTransportMayBeAvailable() {
        if (released || !desiredTyping || activeTarget == null) return
        // Replaces any pending retry or refresh with an immediate attempt and leaves the
        // inactivity runnable untouched.
        scheduleTrue(0L)
    }

    fun stop(sendStop: Boolean = true) {
        if (released) return
        stopInternal(sendStop)
    }

    /** Final, idempotent teardown that also sends isTyping=false if typing was confirmed. */
    fun release(sendStop: Boolean = true) {
        if (released) return
        stopInternal(sendStop)
        activeTarget = null
        released = true
    }

    internal fun snapshot(): Snapshot = Snapshot(
        target = activeTarget,
        desiredTyping = desiredTyping,
        confirmedTyping = confirmedTyping,
        lastAcceptedTypingAt = lastAcceptedTypingAt,
        pendingCallbackCount = listOfNotNull(trueRunnable, stopRunnable).size,
        released = released
    )

    private fun attemptTypingTrue() {
        trueRunnable = null
        val target = activeTarget ?: return
        // Conditions are checked again because state may have changed since this runnable was
        // posted.
        if (released || !desiredTyping || ChatGhostModeStore.isGhostActive()) return

        val accepted = try {
            sender.send(target, true)
        } catch (_: Throwable) {
            false
        }
        if (accepted) {
            confirmedTyping = true
            lastAcceptedTypingAt = scheduler.nowMs()
            retryIndex = 0
            scheduleTrue(refreshIntervalMs)
        } else {
            scheduleTrue(nextRetryDelayMs())
        }
    }

    private fun nextRetryDelayMs(): Long {
        // Steps through the delays and then stays on the last one: with the defaults, failures
        // wait 600, 1 200, 2 200, 2 200 ms and so on. An accepted send resets the index to 0.
        val cappedIndex = retryIndex.coerceAtMost(retryDelaysMs.lastIndex)
        retryIndex = (retryIndex + 1).coerceAtMost(retryDelaysMs.lastIndex)
        return retryDelaysMs[cappedIndex]
    }

    private fun scheduleTrue(delayMs: Long) {
        trueRunnable?.let(scheduler::remove)
        // A fresh Runnable each time, so remove only cancels this coordinator's latest post.
        val runnable = Runnable(::attemptTypingTrue)
        trueRunnable = runnable
        scheduler.postDelayed(runnable, delayMs.coerceAtLeast(0L))
    }

    private fun scheduleInactivityStop() {
        stopRunnable?.let(scheduler::remove)
        val runnable = Runnable {
            stopRunnable = null
            stopInternal(sendStop = true)
        }
        stopRunnable = runnable
        scheduler.postDelayed(runnable, inactivityStopMs.coerceAtLeast(MIN_SCHEDULE_DELAY_MS))
    }

    private fun stopInternal(sendStop: Boolean) {
        cancelScheduledWork()
        desiredTyping = false
        retryIndex = 0
        val target = activeTarget
        val shouldSend = sendStop &&
            confirmedTyping &&
            target != null &&
            !ChatGhostModeStore.isGhostActive()
        if (shouldSend) {
            try {
                sender.send(target, false)
            } catch (_: Throwable) {
                // Stopping is best-effort.
            }
        }
        // Cleared whether the false send ran, failed or was skipped, so each confirmed burst sends
        // false at most once.
        confirmedTyping = false
        lastAcceptedTypingAt = 0L
    }

    private fun cancelScheduledWork() {
        trueRunnable?.let(scheduler::remove)
        trueRunnable = null
        stopRunnable?.let(scheduler::remove)
        stopRunnable = null
    }

    private fun isUsable(target: ChatTarget): Boolean {
        return target.roomId > 0L && target.roomChatId >= 0L
    }

    private companion object {
        const val DEFAULT_INITIAL_DELAY_MS = 120L
        const val DEFAULT_REFRESH_INTERVAL_MS = 2_200L
        const val DEFAULT_INACTIVITY_STOP_MS = 3_200L
        const val MIN_SCHEDULE_DELAY_MS = 1L
        val DEFAULT_RETRY_DELAYS_MS = longArrayOf(600L, 1_200L, 2_200L)
    }
}
