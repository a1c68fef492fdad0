/*
 * Exposes messageDateKey as a function value that accepts null messages and returns the activity's
 * key.
 */
package ru.ralmeno.app


internal class WorkingWindowMessageDateKeyRef(private val receiver: GrindChatShellActivity) : (ChatNativeApiClient.Message?) -> String {
    override fun invoke(message: ChatNativeApiClient.Message?): String = receiver.messageDateKey(message)
}
