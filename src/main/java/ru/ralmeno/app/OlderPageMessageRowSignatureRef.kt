/*
 * Accepts only non-null messages and returns the activity's signature string as is, with no
 * processing here.
 */
package ru.ralmeno.app


/**
 * Callable bound to messageRowSignature.
 */
internal class OlderPageMessageRowSignatureRef(private val receiver: GrindChatShellActivity) : (ChatNativeApiClient.Message) -> String {
    override fun invoke(p1: ChatNativeApiClient.Message): String = receiver.messageRowSignature(p1)
}
