/*
 * Reasons a custom chat wallpaper import can fail.
 */
package ru.ralmeno.app

internal enum class ChatCustomWallpaperImportFailure {
    INVALID_OWNER,
    SOURCE_UNAVAILABLE,
    FILE_TOO_LARGE,
    UNSUPPORTED_IMAGE,
    IMAGE_TOO_SMALL,
    DECODE_FAILED,
    WRITE_FAILED
}
