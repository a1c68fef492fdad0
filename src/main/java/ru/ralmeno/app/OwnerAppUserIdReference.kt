package ru.ralmeno.app


/**
 * A zero-argument bound reference; each invoke reads the current owner id from the activity again.
 */
internal class OwnerAppUserIdReference(private val receiver: Any) : Function0<Long> {
    override operator fun invoke(): Long {
        return (receiver as GrindChatShellActivity).currentLocalCacheOwnerAppUserId()
    }
}
