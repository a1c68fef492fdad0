/*
 * Runs supervisor callbacks on the activity's main handler, with delays given in milliseconds.
 */
package ru.ralmeno.app

internal class TargetTransportScheduler(private val activity: GrindChatShellActivity) : ChatTargetTransportSupervisor.Scheduler {
    override fun postDelayed(runnable: Runnable, delayMs: Long) {
        // Once the activity is disposing, new posts are dropped silently, while removal keeps
        // working.
        if (!activity.chatActivityDisposing) {
            activity.mainHandler.postDelayed(runnable, delayMs)
        }
    }

    override fun remove(runnable: Runnable) = activity.mainHandler.removeCallbacks(runnable)
}
