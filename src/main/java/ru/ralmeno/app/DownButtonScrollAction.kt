/*
 * Wraps the activity's request for a smooth scroll to the bottom as a no-argument callback.
 */
package ru.ralmeno.app

internal class DownButtonScrollAction(
        private val activity: GrindChatShellActivity,
    ) : () -> Unit {
        override fun invoke() {
            activity.requestSmoothScrollToBottom()
        }
    }
