package ru.ralmeno.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Callable bound to messageRowSignature. The receiver must be a GrindChatShellActivity, or invoke
 * throws ClassCastException.
 */
internal class OlderPageMessageRowSignatureRef(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        GrindChatShellActivity::class.java,
        "messageRowSignature",
        "messageRowSignature(Lru/ralmeno/app/ChatNativeApiClient\$Message;)Ljava/lang/String;",
        0,
    ), (ChatNativeApiClient.Message) -> String {
    override fun invoke(p1: ChatNativeApiClient.Message): String = (receiver as GrindChatShellActivity).messageRowSignature(p1)
}
