/*
 * Ties each wallpaper mode to its stored string; fromStorage gives null for null or unrecognised
 * values instead of picking a default.
 */
package ru.ralmeno.app

enum class ChatWallpaperMode(val storageValue: String) {
    DEFAULT("default"),
    BUILT_IN("built_in"),
    CUSTOM("custom");

    companion object {
        fun fromStorage(value: String?): ChatWallpaperMode? =
            entries.firstOrNull { it.storageValue == value }
    }
}
