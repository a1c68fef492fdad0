package ru.ralmeno.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Callable bound to this activity's messageRowSignature. The typed constructor parameter means the
 * cast in invoke never fails.
 */
internal class WorkingWindowMessageRowSignatureRef(receiver: GrindChatShellActivity) : FunctionReferenceImpl(
    1,
    receiver,
    GrindChatShellActivity::class.java,
    "messageRowSignature",
    "messageRowSignature(Lru/ralmeno/app/ChatNativeApiClient\$Message;)Ljava/lang/String;",
    0,
), (ChatNativeApiClient.Message) -> String {
    override fun invoke(message: ChatNativeApiClient.Message): String = (receiver as GrindChatShellActivity).messageRowSignature(message)
}
