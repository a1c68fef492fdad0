/*
 * Adapts canGroupMessages to a two-argument function; either message may be null, and the
 * activity's answer is returned as is.
 */
package ru.ralmeno.app


internal class WorkingWindowCanGroupMessagesRef(private val receiver: GrindChatShellActivity) : (ChatNativeApiClient.Message?, ChatNativeApiClient.Message?) -> Boolean {
    override fun invoke(first: ChatNativeApiClient.Message?, second: ChatNativeApiClient.Message?): Boolean =
        receiver.canGroupMessages(first, second)
}
