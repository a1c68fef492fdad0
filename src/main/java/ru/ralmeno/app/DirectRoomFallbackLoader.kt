/*
 * Deferred task that loads direct messages for the fallback room, unless the activity is finishing
 * or destroyed.
 */
package ru.ralmeno.app

internal class DirectRoomFallbackLoader(
    private val activity: GrindChatShellActivity,
    private val fallback: ChatNativeApiClient.Room
) : Runnable {
    override fun run() {
        if (activity.isFinishing || activity.isDestroyed) return
        activity.loadDirectMessages(fallback)
    }
}
