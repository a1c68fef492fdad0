/*
 * Dismisses an activity-center item on the server and updates the badge for the owner captured
 * when the item was opened.
 */
package ru.ralmeno.app

internal suspend fun GrindChatShellActivity.dismissActivityCenterItem(
        item: ActivityCenterItem,
        ownerAtOpen: Long
) {
        val result = ActivityCenterApi.dismiss(item)
        // The owner may change while dismiss suspends, so a changed or non-positive owner drops
        // the result.
        if (currentLocalCacheOwnerAppUserId() != ownerAtOpen || ownerAtOpen <= 0L) return
        if (result.ok) {
                activityCenterBadgeController.applyDismissResult(ownerAtOpen, result.activityCount)
        } else {
                // dismiss не удался — перечитываем счётчик.
                activityCenterBadgeController.refresh()
        }
}
