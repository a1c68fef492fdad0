package ru.ralmeno.app


/**
 * Callable bound to messageRowSignature. The receiver must be a GrindChatShellActivity, or invoke
 * throws ClassCastException.
 */
internal class OlderPageMessageRowSignatureRef(private val receiver: Any) : (ChatNativeApiClient.Message) -> String {
    override fun invoke(p1: ChatNativeApiClient.Message): String = (receiver as GrindChatShellActivity).messageRowSignature(p1)
}
