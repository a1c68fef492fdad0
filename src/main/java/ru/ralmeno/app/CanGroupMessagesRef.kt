/*
 * Wraps the activity's canGroupMessages as a two-argument function object, passing both possibly
 * null messages through and returning its answer.
 */
package ru.ralmeno.app

private class CanGroupMessagesRef(private val receiver: GrindChatShellActivity) : (ChatNativeApiClient.Message?, ChatNativeApiClient.Message?) -> Boolean {
    override fun invoke(first: ChatNativeApiClient.Message?, second: ChatNativeApiClient.Message?): Boolean = receiver.canGroupMessages(first, second)
}
