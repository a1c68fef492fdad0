package ru.ralmeno.app


/**
 * Callable bound to messageDateKey that accepts null messages.
 */
internal class SnapshotMessageDateKeyRef(private val receiver: GrindChatShellActivity) : (ChatNativeApiClient.Message?) -> String {
    override fun invoke(p1: ChatNativeApiClient.Message?): String = receiver.messageDateKey(p1)
}
