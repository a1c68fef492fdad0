/*
 * Persists each owner's chat settings in one private SharedPreferences file, with every key
 * prefixed by the owner id. read rebuilds a snapshot and falls back to defaults when data is
 * absent, and it erases the owner's keys when the stored data is inconsistent. Each setter reads
 * the current snapshot, changes one aspect with copy and writes it back through write, which
 * validates first and commits synchronously. Owner ids of zero or below are never stored.
 */
package ru.ralmeno.app

import android.content.Context
import android.content.SharedPreferences

class ChatSettingsStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun read(ownerAppUserId: Long): ChatSettingsSnapshot {
        val defaults = ChatSettingsSnapshot.defaults(ownerAppUserId)
        if (ownerAppUserId <= 0L) return defaults

        val prefix = ownerPrefix(ownerAppUserId)
        // The schema key marks that this owner was ever written; without it, defaults are returned
        // and nothing is cleared.
        if (!prefs.contains(prefix + KEY_SCHEMA_VERSION)) return defaults

        // A stored value of the wrong type makes the typed getter throw, and that is caught here
        // like any other failure.
        return runCatching {
            val schema = prefs.getInt(prefix + KEY_SCHEMA_VERSION, 0)
            val storedTheme = ChatThemeMode.fromStorage(prefs.getString(prefix + KEY_THEME_MODE, null))
            val storedTextSize = ChatMessageTextSize.fromStorage(prefs.getString(prefix + KEY_MESSAGE_TEXT_SIZE, null))
            val storedWallpaper = ChatWallpaperMode.fromStorage(prefs.getString(prefix + KEY_WALLPAPER_MODE, null))
            val storedBuiltInId = prefs.getString(prefix + KEY_BUILT_IN_WALLPAPER_ID, "").orEmpty()
            val storedWallpaperOverlay = prefs.getInt(
                prefix + KEY_WALLPAPER_OVERLAY_PERCENT,
                ChatSettingsSnapshot.DEFAULT_WALLPAPER_OVERLAY_PERCENT
            )

            val snapshot = ChatSettingsSnapshot(
                ownerAppUserId = ownerAppUserId,
                globalSoundEnabled = prefs.getBoolean(prefix + KEY_GLOBAL_SOUND_ENABLED, true),
                themeMode = requireNotNull(storedTheme),
                messageTextSize = storedTextSize ?: ChatMessageTextSize.STANDARD,
                wallpaperMode = requireNotNull(storedWallpaper),
                builtInWallpaperId = storedBuiltInId,
                wallpaperOverlayPercent = storedWallpaperOverlay
            )
            // A schema other than 1, an overlay outside 0..80, or an id that does not fit the mode
            // makes the stored data count as corrupt.
            check(schema == CURRENT_SCHEMA_VERSION && isValid(snapshot))
            snapshot
        }.getOrElse {
            // Corrupt data is erased, so later reads see no schema key and return defaults
            // directly.
            clearOwner(ownerAppUserId)
            defaults
        }
    }

    fun write(snapshot: ChatSettingsSnapshot): Boolean {
        if (!isValid(snapshot)) return false
        val prefix = ownerPrefix(snapshot.ownerAppUserId)
        // Each write stores all fields plus the schema version, so a partial earlier record is
        // fully replaced. commit blocks until the data is written and returns false on failure.
        return prefs.edit()
            .putInt(prefix + KEY_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION)
            .putBoolean(prefix + KEY_GLOBAL_SOUND_ENABLED, snapshot.globalSoundEnabled)
            .putString(prefix + KEY_THEME_MODE, snapshot.themeMode.storageValue)
            .putString(prefix + KEY_MESSAGE_TEXT_SIZE, snapshot.messageTextSize.storageValue)
            .putString(prefix + KEY_WALLPAPER_MODE, snapshot.wallpaperMode.storageValue)
            .putString(prefix + KEY_BUILT_IN_WALLPAPER_ID, snapshot.builtInWallpaperId)
            .putInt(prefix + KEY_WALLPAPER_OVERLAY_PERCENT, snapshot.wallpaperOverlayPercent)
            .commit()
    }

    fun setGlobalSoundEnabled(ownerAppUserId: Long, enabled: Boolean): Boolean {
        if (ownerAppUserId <= 0L) return false
        // Read-modify-write: if the stored data was corrupt, read has already cleared it, and the
        // change is applied on top of defaults.
        return write(read(ownerAppUserId).copy(globalSoundEnabled = enabled))
    }

    fun setThemeMode(ownerAppUserId: Long, mode: ChatThemeMode): Boolean {
        if (ownerAppUserId <= 0L) return false
        return write(read(ownerAppUserId).copy(themeMode = mode))
    }

    fun setMessageTextSize(ownerAppUserId: Long, size: ChatMessageTextSize): Boolean {
        if (ownerAppUserId <= 0L) return false
        return write(read(ownerAppUserId).copy(messageTextSize = size))
    }

    fun setDefaultWallpaper(ownerAppUserId: Long): Boolean {
        if (ownerAppUserId <= 0L) return false
        return write(read(ownerAppUserId).copy(
            wallpaperMode = ChatWallpaperMode.DEFAULT,
            builtInWallpaperId = "",
            wallpaperOverlayPercent = ChatSettingsSnapshot.DEFAULT_WALLPAPER_OVERLAY_PERCENT
        ))
    }

    fun setBuiltInWallpaper(ownerAppUserId: Long, wallpaperId: String): Boolean {
        // The catalog check happens before reading; write still rejects an id that fails the
        // format regex.
        if (ownerAppUserId <= 0L || !ChatWallpaperCatalog.isSupported(wallpaperId)) return false
        return write(read(ownerAppUserId).copy(
            wallpaperMode = ChatWallpaperMode.BUILT_IN,
            builtInWallpaperId = wallpaperId,
            wallpaperOverlayPercent = ChatSettingsSnapshot.DEFAULT_WALLPAPER_OVERLAY_PERCENT
        ))
    }

    fun setCustomWallpaper(ownerAppUserId: Long): Boolean {
        if (ownerAppUserId <= 0L) return false
        // Every wallpaper-mode change clears the built-in id and resets the overlay to 0, keeping
        // the mode/id rule in isValid true.
        return write(read(ownerAppUserId).copy(
            wallpaperMode = ChatWallpaperMode.CUSTOM,
            builtInWallpaperId = "",
            wallpaperOverlayPercent = ChatSettingsSnapshot.DEFAULT_WALLPAPER_OVERLAY_PERCENT
        ))
    }

    fun setWallpaperOverlayPercent(ownerAppUserId: Long, percent: Int): Boolean {
        // Out-of-range values, for example 81, are refused without touching storage.
        if (ownerAppUserId <= 0L || percent !in MIN_WALLPAPER_OVERLAY_PERCENT..MAX_WALLPAPER_OVERLAY_PERCENT) {
            return false
        }
        return write(read(ownerAppUserId).copy(wallpaperOverlayPercent = percent))
    }

    fun clearOwner(ownerAppUserId: Long): Boolean {
        if (ownerAppUserId <= 0L) return false
        val prefix = ownerPrefix(ownerAppUserId)
        val editor = prefs.edit()
        // Removes only this owner's keys. The trailing underscore in the prefix keeps owner_5_
        // from matching owner_55_ keys.
        prefs.all.keys.asSequence()
            .filter { it.startsWith(prefix) }
            .forEach(editor::remove)
        return editor.commit()
    }

    private fun isValid(snapshot: ChatSettingsSnapshot): Boolean {
        if (snapshot.ownerAppUserId <= 0L) return false
        if (snapshot.wallpaperOverlayPercent !in MIN_WALLPAPER_OVERLAY_PERCENT..MAX_WALLPAPER_OVERLAY_PERCENT) return false
        // DEFAULT and CUSTOM require an empty id. BUILT_IN requires an id of 1 to 64 characters
        // made of lowercase letters, digits, _ or -, starting with a letter or digit, that the
        // catalog also supports.
        return when (snapshot.wallpaperMode) {
            ChatWallpaperMode.DEFAULT,
            ChatWallpaperMode.CUSTOM -> snapshot.builtInWallpaperId.isEmpty()
            ChatWallpaperMode.BUILT_IN ->
                snapshot.builtInWallpaperId.matches(BUILT_IN_WALLPAPER_ID) &&
                    ChatWallpaperCatalog.isSupported(snapshot.builtInWallpaperId)
        }
    }

    private fun ownerPrefix(ownerAppUserId: Long): String = "owner_${ownerAppUserId}_"

    companion object {
        const val PREFS_NAME = "grind_chat_settings"
        /**
         * Written on every save; read treats any other stored value as corrupt and clears that
         * owner.
         */
        const val CURRENT_SCHEMA_VERSION = 1
        const val MIN_WALLPAPER_OVERLAY_PERCENT = 0
        const val MAX_WALLPAPER_OVERLAY_PERCENT = 80

        private const val KEY_SCHEMA_VERSION = "schema_version"
        private const val KEY_GLOBAL_SOUND_ENABLED = "global_sound_enabled"
        private const val KEY_THEME_MODE = "theme_mode"
        private const val KEY_MESSAGE_TEXT_SIZE = "message_text_size"
        private const val KEY_WALLPAPER_MODE = "wallpaper_mode"
        private const val KEY_BUILT_IN_WALLPAPER_ID = "built_in_wallpaper_id"
        private const val KEY_WALLPAPER_OVERLAY_PERCENT = "wallpaper_overlay_percent"
        private val BUILT_IN_WALLPAPER_ID = Regex("""[a-z0-9][a-z0-9_-]{0,63}""")
    }
}
