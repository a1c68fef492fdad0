/*
 * Immutable per-owner chat appearance settings, as read and written by the settings store.
 * defaults gives sound on, dark theme, standard text size, default wallpaper with an empty
 * built-in id and overlay 0. For a positive owner id this combination passes the store's validity
 * rules, so the store can fall back to it.
 */
package ru.ralmeno.app

data class ChatSettingsSnapshot(
    val ownerAppUserId: Long,
    val globalSoundEnabled: Boolean,
    val themeMode: ChatThemeMode,
    val messageTextSize: ChatMessageTextSize,
    val wallpaperMode: ChatWallpaperMode,
    val builtInWallpaperId: String,
    val wallpaperOverlayPercent: Int
) {
    companion object {
        const val DEFAULT_WALLPAPER_OVERLAY_PERCENT = 0

        fun defaults(ownerAppUserId: Long): ChatSettingsSnapshot {
            return ChatSettingsSnapshot(
                ownerAppUserId = ownerAppUserId,
                globalSoundEnabled = true,
                themeMode = ChatThemeMode.DARK,
                messageTextSize = ChatMessageTextSize.STANDARD,
                wallpaperMode = ChatWallpaperMode.DEFAULT,
                builtInWallpaperId = "",
                wallpaperOverlayPercent = DEFAULT_WALLPAPER_OVERLAY_PERCENT
            )
        }
    }
}
