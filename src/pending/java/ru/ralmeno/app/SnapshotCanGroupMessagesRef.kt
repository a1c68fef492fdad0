package ru.ralmeno.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Two-argument callable bound to canGroupMessages, and either message may be null. A receiver that
 * isn't GrindChatShellActivity makes invoke throw ClassCastException.
 */
internal class SnapshotCanGroupMessagesRef(receiver: Any) :
    FunctionReferenceImpl(
        2,
        receiver,
        GrindChatShellActivity::class.java,
        "canGroupMessages",
        "canGroupMessages(Lru/ralmeno/app/ChatNativeApiClient\$Message;Lru/ralmeno/app/ChatNativeApiClient\$Message;)Z",
        0,
    ), (ChatNativeApiClient.Message?, ChatNativeApiClient.Message?) -> Boolean {
    override fun invoke(p1: ChatNativeApiClient.Message?, p2: ChatNativeApiClient.Message?): Boolean =
        (receiver as GrindChatShellActivity).canGroupMessages(p1, p2)
}
