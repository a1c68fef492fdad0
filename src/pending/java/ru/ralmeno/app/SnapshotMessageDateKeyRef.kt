package ru.ralmeno.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Callable bound to messageDateKey that accepts null messages. A receiver that isn't
 * GrindChatShellActivity makes invoke throw.
 */
internal class SnapshotMessageDateKeyRef(receiver: Any) :
    FunctionReferenceImpl(
        1,
        receiver,
        GrindChatShellActivity::class.java,
        "messageDateKey",
        "messageDateKey(Lru/ralmeno/app/ChatNativeApiClient\$Message;)Ljava/lang/String;",
        0,
    ), (ChatNativeApiClient.Message?) -> String {
    override fun invoke(p1: ChatNativeApiClient.Message?): String = (receiver as GrindChatShellActivity).messageDateKey(p1)
}
