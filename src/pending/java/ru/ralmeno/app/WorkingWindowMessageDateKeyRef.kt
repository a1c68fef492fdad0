package ru.ralmeno.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Callable bound to messageDateKey, with null messages passed straight through. The typed receiver
 * means the cast never fails.
 */
internal class WorkingWindowMessageDateKeyRef(receiver: GrindChatShellActivity) : FunctionReferenceImpl(
    1,
    receiver,
    GrindChatShellActivity::class.java,
    "messageDateKey",
    "messageDateKey(Lru/ralmeno/app/ChatNativeApiClient\$Message;)Ljava/lang/String;",
    0,
), (ChatNativeApiClient.Message?) -> String {
    override fun invoke(message: ChatNativeApiClient.Message?): String = (receiver as GrindChatShellActivity).messageDateKey(message)
}
