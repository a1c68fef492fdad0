package ru.ralmeno.app


/**
 * Two-argument callable bound to canGroupMessages, and either message may be null.
 */
internal class OlderPageCanGroupMessagesRef(private val receiver: GrindChatShellActivity) : (ChatNativeApiClient.Message?, ChatNativeApiClient.Message?) -> Boolean {
    override fun invoke(p1: ChatNativeApiClient.Message?, p2: ChatNativeApiClient.Message?): Boolean =
        receiver.canGroupMessages(p1, p2)
}
