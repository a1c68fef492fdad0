/*
 * Wraps messageRowSignature as a function object that returns the activity's string signature for
 * one non-null message.
 */
package ru.ralmeno.app

private class MessageRowSignatureRef(private val receiver: GrindChatShellActivity) : (ChatNativeApiClient.Message) -> String {
    override fun invoke(message: ChatNativeApiClient.Message): String = receiver.messageRowSignature(message)
}
