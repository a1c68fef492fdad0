/*
 * Stores a per-user notification mode for each room chat in private SharedPreferences. Each chat
 * has a boolean base key "owner_<user>_room_<room>_chat_<chat>", present only when muted, and a
 * "_mode" string holding the mode's wire value; getMode prefers the string and falls back to the
 * boolean. The constructor once deletes keys kept in an older unscoped form, and clearOwner drops
 * all keys of one user. Any non-positive id makes reads return ALL or false and writes do nothing.
 */
package ru.ralmeno.app

import android.content.Context
import ru.ralmeno.app.ChatNativeApiClient.NotificationMode

internal class ChatRoomMuteStateStore(context: Context) {
    /**
     * The application context is used to open the preferences, not the context passed in.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    init {
        // One-time removal of keys stored without an owner scope.
        if (!prefs.getBoolean(KEY_LEGACY_CLEANUP_DONE, false)) {
            val editor = prefs.edit()
            // Old keys look like "room_5_chat_9"; scoped keys begin with "owner_", so they fail
            // the startsWith check and survive, and the flag is written in the same edit so this
            // runs once.
            prefs.all.keys
                .filter { key -> key.startsWith("room_") && key.contains("_chat_") }
                .forEach { editor.remove(it) }
            editor.putBoolean(KEY_LEGACY_CLEANUP_DONE, true).apply()
        }
    }

    fun isMuted(ownerAppUserId: Long, roomId: Long, roomChatId: Long): Boolean {
        if (!isValid(ownerAppUserId, roomId, roomChatId)) return false
        return getMode(ownerAppUserId, roomId, roomChatId) == NotificationMode.MUTED
    }

    fun getMode(ownerAppUserId: Long, roomId: Long, roomChatId: Long): NotificationMode {
        if (!isValid(ownerAppUserId, roomId, roomChatId)) return NotificationMode.ALL
        // The "_mode" string wins when it is stored and fromWire maps it to a non-null mode.
        return prefs.getString(ownerKey(ownerAppUserId, roomId, roomChatId) + "_mode", null)
            ?.let { NotificationMode.fromWire(it) }
            ?: if (prefs.getBoolean(ownerKey(ownerAppUserId, roomId, roomChatId), false)) {
                NotificationMode.MUTED
            } else {
                NotificationMode.ALL
            }
    }

    fun setMode(ownerAppUserId: Long, roomId: Long, roomChatId: Long, mode: NotificationMode) {
        if (!isValid(ownerAppUserId, roomId, roomChatId)) return
        val baseKey = ownerKey(ownerAppUserId, roomId, roomChatId)
        val modeKey = baseKey + "_mode"
        val muted = mode == NotificationMode.MUTED
        val editor = prefs.edit()
        editor.putString(modeKey, mode.wireValue)
        // Both keys are written so a fallback read of the boolean agrees with the stored mode.
        if (muted) editor.putBoolean(baseKey, true) else editor.remove(baseKey)
        editor.apply()
    }

    /**
     * Unmuting writes ALL, replacing any other non-muted mode stored earlier.
     */
    fun setMuted(ownerAppUserId: Long, roomId: Long, roomChatId: Long, muted: Boolean) {
        setMode(
            ownerAppUserId,
            roomId,
            roomChatId,
            if (muted) NotificationMode.MUTED else NotificationMode.ALL
        )
    }

    fun clearOwner(ownerAppUserId: Long) {
        if (ownerAppUserId <= 0L) return
        // The trailing underscore keeps owner 1 from matching owner 12's keys; the cleanup flag
        // also stays, since "scope" is not an id.
        val prefix = "owner_${ownerAppUserId}_"
        val editor = prefs.edit()
        var changed = false
        prefs.all.keys
            .filter { key -> key.startsWith(prefix) }
            .forEach {
                editor.remove(it)
                changed = true
            }
        // Only writes when at least one key was removed.
        if (changed) editor.apply()
    }

    private fun isValid(ownerAppUserId: Long, roomId: Long, roomChatId: Long): Boolean {
        return ownerAppUserId > 0L && roomId > 0L && roomChatId > 0L
    }

    private fun ownerKey(ownerAppUserId: Long, roomId: Long, roomChatId: Long): String {
        return "owner_${ownerAppUserId}_room_${roomId}_chat_${roomChatId}"
    }

    private companion object {
        private const val PREFS_NAME = "grind_chat_room_sound_mutes"
        /**
         * Marks that the constructor's one-time removal of unscoped keys has run.
         */
        private const val KEY_LEGACY_CLEANUP_DONE = "owner_scope_legacy_cleanup_v1"
    }
}
