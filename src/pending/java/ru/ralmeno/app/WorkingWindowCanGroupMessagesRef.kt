package ru.ralmeno.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Two-argument callable bound to canGroupMessages, and both messages may be null. The typed
 * receiver means the cast in invoke never fails.
 */
internal class WorkingWindowCanGroupMessagesRef(receiver: GrindChatShellActivity) : FunctionReferenceImpl(
    2,
    receiver,
    GrindChatShellActivity::class.java,
    "canGroupMessages",
    "canGroupMessages(Lru/ralmeno/app/ChatNativeApiClient\$Message;Lru/ralmeno/app/ChatNativeApiClient\$Message;)Z",
    0,
), (ChatNativeApiClient.Message?, ChatNativeApiClient.Message?) -> Boolean {
    override fun invoke(first: ChatNativeApiClient.Message?, second: ChatNativeApiClient.Message?): Boolean =
        (receiver as GrindChatShellActivity).canGroupMessages(first, second)
}
