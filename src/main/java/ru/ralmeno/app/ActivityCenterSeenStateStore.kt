package ru.ralmeno.app

import android.content.Context
import android.content.SharedPreferences

/**
 * Store remembers which activity each app user has seen last.
 *
 * Markers are kept per app user id; the old marker key was not scoped
 * by app user and is removed on creation.
 */
class ActivityCenterSeenStateStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    init {
        // The old key is global across all accounts and must not be read.
        prefs.edit().remove(KEY_LEGACY_LAST_SEEN_ID).apply()
    }

    fun lastSeenActivityId(ownerAppUserId: Long): String {
        // Ids of zero or below never have a marker and always read as empty.
        if (ownerAppUserId <= 0L) return ""
        return prefs.getString(ownerIdKey(ownerAppUserId), "").orEmpty()
    }

    fun lastSeenActivityAt(ownerAppUserId: Long): String {
        if (ownerAppUserId <= 0L) return ""
        return prefs.getString(ownerAtKey(ownerAppUserId), "").orEmpty()
    }

    fun setLastSeenActivity(
        ownerAppUserId: Long,
        activityId: String,
        activityAt: String
    ) {
        val cleanActivityId = activityId.trim()
        val cleanActivityAt = activityAt.trim()
        // Trimming comes before the check, so a whitespace-only id is ignored, but a blank
        // timestamp is still saved alongside a valid id.
        if (ownerAppUserId <= 0L || cleanActivityId.isBlank()) return

        // Both keys go in one edit so they are committed together; apply writes to disk
        // asynchronously.
        prefs.edit()
            .putString(ownerIdKey(ownerAppUserId), cleanActivityId)
            .putString(ownerAtKey(ownerAppUserId), cleanActivityAt)
            .apply()
    }

    private fun ownerIdKey(ownerAppUserId: Long): String {
        return "owner_${ownerAppUserId}_last_seen_activity_id"
    }

    private fun ownerAtKey(ownerAppUserId: Long): String {
        return "owner_${ownerAppUserId}_last_seen_activity_at"
    }

    private companion object {
        const val PREFS_NAME = "grind_activity_center"
        const val KEY_LEGACY_LAST_SEEN_ID = "last_seen_activity_id"
    }
}
