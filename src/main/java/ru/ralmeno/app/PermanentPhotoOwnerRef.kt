/*
 * Reads the activity's current cache owner id at each call, not once at construction.
 */
package ru.ralmeno.app

internal class PermanentPhotoOwnerRef(
    private val activity: GrindChatShellActivity,
) : () -> Long {
    override fun invoke(): Long = activity.currentLocalCacheOwnerAppUserId()
}
