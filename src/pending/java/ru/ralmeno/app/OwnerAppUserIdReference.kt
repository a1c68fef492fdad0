package ru.ralmeno.app

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A zero-argument bound reference; each invoke reads the current owner id from the activity again.
 */
internal class OwnerAppUserIdReference(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    GrindChatShellActivity::class.java,
    "currentLocalCacheOwnerAppUserId",
    "currentLocalCacheOwnerAppUserId()J",
    0,
), Function0<Long> {
    override operator fun invoke(): Long {
        return (receiver as GrindChatShellActivity).currentLocalCacheOwnerAppUserId()
    }
}
