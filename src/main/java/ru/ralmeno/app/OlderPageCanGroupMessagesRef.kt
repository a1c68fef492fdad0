package ru.ralmeno.app


/**
 * Two-argument callable bound to canGroupMessages, and either message may be null. A receiver that
 * isn't GrindChatShellActivity makes invoke throw ClassCastException.
 */
internal class OlderPageCanGroupMessagesRef(private val receiver: Any) : (ChatNativeApiClient.Message?, ChatNativeApiClient.Message?) -> Boolean {
    override fun invoke(p1: ChatNativeApiClient.Message?, p2: ChatNativeApiClient.Message?): Boolean =
        (receiver as GrindChatShellActivity).canGroupMessages(p1, p2)
}
