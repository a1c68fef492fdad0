/*
 * Exposes the activity's messageDateKey as a function value that maps a possibly null message to a
 * string key.
 */
package ru.ralmeno.app

private class MessageDateKeyRef(private val receiver: GrindChatShellActivity) : (ChatNativeApiClient.Message?) -> String {
    override fun invoke(message: ChatNativeApiClient.Message?): String = receiver.messageDateKey(message)
}
