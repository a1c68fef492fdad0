/*
 * Outcome of importing a custom chat wallpaper: either its width, height and byte count, or a
 * failure reason.
 */
package ru.ralmeno.app

internal sealed class ChatCustomWallpaperImportResult {
    data class Success(
        val width: Int,
        val height: Int,
        val bytes: Long,
    ) : ChatCustomWallpaperImportResult()

    data class Failure(
        val reason: ChatCustomWallpaperImportFailure,
    ) : ChatCustomWallpaperImportResult()
}
