/*
 * Tracks at most one remote typing indicator for the selected chat target and hides it when the
 * target changes, the same sender stops typing, or the TTL lapses. onTargetChanged and clearTarget
 * set the target. onRemoteTyping stores the state and schedules a single timeout through the
 * scheduler. currentStateFor also drops a stale state as soon as it is read. Each clear sends null
 * to onStateChanged only if a state existed, and after release the mutating calls do nothing.
 */
package ru.ralmeno.app

/**
 * Контроль удалённого typing state.
 *
 * Один активный typing-state в рамках target. Работает с уже распаршенными полями события.
 * Один `timeoutRunnable` на активный state, после release → no-op.
 */
internal class ChatRemoteTypingIndicatorController(
    private val scheduler: ChatTypingTaskScheduler,
    private val onStateChanged: (State?) -> Unit,
    private val onExpired: () -> Unit = {},
    private val ttlMs: Long = DEFAULT_TTL_MS
) {
    data class State(
        val target: ChatTarget,
        val senderId: Long,
        val senderName: String,
        val expiresAtMs: Long
    )

    // Null means there is no usable target, so onRemoteTyping rejects every event until a target
    // with roomId > 0 and roomChatId >= 0 is set.
    private var activeTarget: ChatTarget? = null
    private var state: State? = null
    private var timeoutRunnable: Runnable? = null
    private var released = false

    fun onTargetChanged(target: ChatTarget) {
        // Selecting the same target again keeps the current indicator, using ChatTarget equality.
        if (released || activeTarget == target) return
        clearState(notify = true)
        // An unusable target is stored as null, so its typing events are dropped.
        activeTarget = target.takeIf { isUsable(it) }
    }

    fun clearTarget() {
        if (released) return
        clearState(notify = true)
        activeTarget = null
    }

    /**
     * Применяет событие typing для активного target.
     *
     * Правила:
     *  - isTyping=true → добавить/обновить state (отрицательный senderId приводится к 0);
     *  - isTyping=false + sender совпадает с текущим → удалить.
     */
    fun onRemoteTyping(target: ChatTarget, senderId: Long, senderName: String, isTyping: Boolean): Boolean {
        if (released || activeTarget != target) return false
        // Reading through currentStateFor drops an expired state first, so a stop event for a
        // sender who already expired returns false.
        val current = currentStateFor(target)
        if (!isTyping) {
            // Гасим только если это тот же sender.
            if (current != null && sameSender(current, senderId, senderName)) {
                clearState(notify = true)
                return true
            }
            return false
        }
        // isTyping=true
        val safeSenderId = senderId.coerceAtLeast(0L)
        // Cleaned the same way as in sameSender, so " @bob " becomes "bob".
        val cleanName = senderName.trim().removePrefix("@").take(MAX_SENDER_NAME_LENGTH)
        val nowMs = scheduler.nowMs()
        // The TTL is floored to 1 ms, so expiry is always in the future. With the default of 5400
        // ms and now at 1000, expiresAtMs is 6400.
        val expiresAtMs = nowMs + ttlMs.coerceAtLeast(MIN_SCHEDULE_DELAY_MS)
        val newState = State(
            target = target,
            senderId = safeSenderId,
            senderName = cleanName,
            expiresAtMs = expiresAtMs
        )
        state = newState
        // Replaces any pending timeout, so each typing event from any sender restarts the TTL.
        scheduleTimeout(newState)
        onStateChanged(newState)
        return true
    }

    fun currentStateFor(target: ChatTarget): State? {
        if (released || activeTarget != target) return null
        val current = state ?: return null
        // Expiry is checked against the clock even if the timeout callback has not run yet.
        if (current.target != target || current.expiresAtMs <= scheduler.nowMs()) {
            clearState(notify = true)
            return null
        }
        return current
    }

    fun release() {
        if (released) return
        clearState(notify = true)
        activeTarget = null
        released = true
    }

    internal fun pendingCallbackCount(): Int = if (timeoutRunnable == null) 0 else 1

    private fun scheduleTimeout(expected: State) {
        timeoutRunnable?.let(scheduler::remove)
        val callback = Runnable {
            timeoutRunnable = null
            // Equality on the data class ignores stale callbacks, because a refreshed state
            // carries a different expiresAtMs.
            if (released || state != expected || activeTarget != expected.target) return@Runnable
            val remaining = expected.expiresAtMs - scheduler.nowMs()
            // If the callback fires before the expiry time, it is rescheduled for the remaining
            // time instead of hiding the indicator early.
            if (remaining > 0L) {
                scheduleTimeout(expected)
                return@Runnable
            }
            state = null
            onStateChanged(null)
            onExpired()
        }
        timeoutRunnable = callback
        // If the expiry has already passed, the delay falls back to 1 ms.
        scheduler.postDelayed(callback, (expected.expiresAtMs - scheduler.nowMs()).coerceAtLeast(MIN_SCHEDULE_DELAY_MS))
    }

    private fun clearState(notify: Boolean) {
        timeoutRunnable?.let(scheduler::remove)
        timeoutRunnable = null
        val hadState = state != null
        state = null
        if (notify && hadState) onStateChanged(null)
    }

    // Ids are compared only when both are positive. Otherwise names are compared, and a blank name
    // on either side matches any sender.
    private fun sameSender(current: State, senderId: Long, senderName: String): Boolean = if (current.senderId > 0L && senderId > 0L) {
        current.senderId == senderId
    } else {
        val cleanName = senderName.trim().removePrefix("@").take(MAX_SENDER_NAME_LENGTH)
        current.senderName.isBlank() || cleanName.isBlank() || current.senderName == cleanName
    }

    private fun isUsable(target: ChatTarget): Boolean = target.roomId > 0L && target.roomChatId >= 0L

    private companion object {
        const val DEFAULT_TTL_MS: Long = 5_400L
        const val MAX_SENDER_NAME_LENGTH: Int = 32
        const val MIN_SCHEDULE_DELAY_MS: Long = 1L
    }
}
