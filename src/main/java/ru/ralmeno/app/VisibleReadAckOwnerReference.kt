/*
 * Exposes the activity's current local cache owner user id as a no-argument function.
 */
package ru.ralmeno.app

internal class VisibleReadAckOwnerReference(
    private val activity: GrindChatShellActivity
) : () -> Long {
    override fun invoke(): Long = activity.currentLocalCacheOwnerAppUserId()
}
