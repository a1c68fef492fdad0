/*
 * Gives the typing scheduler a monotonic elapsed-realtime clock and runs its tasks on the
 * activity's main handler. Posting is skipped once the activity is disposing, but removal always
 * goes through.
 */
package ru.ralmeno.app

import android.os.SystemClock

class TypingTaskScheduler(private val activity: GrindChatShellActivity) : ChatTypingTaskScheduler {
    override fun nowMs(): Long = SystemClock.elapsedRealtime()

    override fun postDelayed(runnable: Runnable, delayMs: Long) {
        if (!activity.chatActivityDisposing) activity.mainHandler.postDelayed(runnable, delayMs)
    }

    override fun remove(runnable: Runnable) {
        activity.mainHandler.removeCallbacks(runnable)
    }
}
