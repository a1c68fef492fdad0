/*
 * Packages requestSmoothScrollToBottom as a no-argument function that forwards each invocation to
 * the activity.
 */
package ru.ralmeno.app

private class RequestSmoothScrollRef(private val receiver: GrindChatShellActivity) : () -> Unit {
    override fun invoke() = receiver.requestSmoothScrollToBottom()
}
