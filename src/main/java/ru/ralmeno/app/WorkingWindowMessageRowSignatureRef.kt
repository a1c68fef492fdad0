/*
 * Exposes messageRowSignature as a function value that accepts only non-null messages and adds no
 * logic.
 */
package ru.ralmeno.app


internal class WorkingWindowMessageRowSignatureRef(private val receiver: GrindChatShellActivity) : (ChatNativeApiClient.Message) -> String {
    override fun invoke(message: ChatNativeApiClient.Message): String = receiver.messageRowSignature(message)
}
