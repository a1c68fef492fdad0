/*
 * Exposes the activity's current local cache owner id as a no-argument function.
 */
package ru.ralmeno.app


internal class OwnerAppUserIdReference(private val receiver: GrindChatShellActivity) : Function0<Long> {
    override operator fun invoke(): Long {
        return receiver.currentLocalCacheOwnerAppUserId()
    }
}
