/*
 * Loads the custom wallpaper preview on the IO dispatcher, caches it as the thumbnail while still
 * current, then refreshes the open wallpaper drawer.
 */
package ru.ralmeno.app

import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GrindChatShellActivity.ensureCustomWallpaperThumbnailLoaded(
    requestToken: Long,
    ownerAtLoad: Long,
    overlay: View
) {
    val preview = withContext(Dispatchers.IO) {
        loadCustomWallpaperPreview(ownerAtLoad)
    }
    // A changed token means a newer request replaced this one, so its result is dropped.
    if (requestToken != customWallpaperThumbnailRequestToken) return
    customWallpaperThumbnailLoadingOwnerAppUserId = 0L
    if (currentLocalCacheOwnerAppUserId() != ownerAtLoad) return
    if (preview != null && !preview.bitmap.isRecycled) {
        customWallpaperThumbnailOwnerAppUserId = ownerAtLoad
        customWallpaperThumbnailStamp = preview.wallpaperStamp
        customWallpaperThumbnail = preview.bitmap
    }
    updateWallpaperDrawerIfOpen(overlay)
}
