package ru.ralmeno.app


/**
 * Callable bound to messageDateKey that accepts null messages. A receiver that isn't
 * GrindChatShellActivity makes invoke throw.
 */
internal class SnapshotMessageDateKeyRef(private val receiver: Any) : (ChatNativeApiClient.Message?) -> String {
    override fun invoke(p1: ChatNativeApiClient.Message?): String = (receiver as GrindChatShellActivity).messageDateKey(p1)
}
