package ru.ralmeno.app

/**
 * A wallpaper drawn in code (ChatBuiltInWallpaperDrawable); id is what the settings store keeps, so
 * it must stay stable across versions.
 */
data class ChatBuiltInWallpaper(
    val id: String,
    val title: String,
    val subtitle: String,
)
