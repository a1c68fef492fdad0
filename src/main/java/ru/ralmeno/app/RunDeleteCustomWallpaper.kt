/*
 * Deletes the owner's custom wallpaper on the IO dispatcher, then, if still current, clears cached
 * thumbnail and rendered image on success, refreshes an open drawer and toasts the result.
 */
package ru.ralmeno.app

import android.view.View
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GrindChatShellActivity.runDeleteCustomWallpaper(
    requestToken: Long,
    ownerAtDelete: Long,
    overlay: View,
) {
    val deleted = withContext(Dispatchers.IO) { chatCustomWallpaperStore.deleteWallpaper(ownerAtDelete) }
    // A newer request or owner switch skips every UI update, toast included.
    if (requestToken != customWallpaperImportRequestToken) return
    if (currentLocalCacheOwnerAppUserId() != ownerAtDelete) return
    if (deleted) {
        invalidateCustomWallpaperThumbnail(ownerAtDelete)
        ChatWallpaperRenderer.invalidateCustom(chatCustomWallpaperStore.wallpaperFile(ownerAtDelete))
    }
    updateWallpaperDrawerIfOpen(overlay)
    Toast.makeText(
        this,
        if (deleted) "Свой фон удалён" else "Не удалось удалить свой фон",
        Toast.LENGTH_SHORT,
    ).show()
}
