/*
 * Imports a custom wallpaper from a content URI on the IO dispatcher, then applies it only if the
 * request token and account still match the launch values. On success it drops the cached
 * thumbnail and renderer state, saves the setting, rebuilds the visible chat and refreshes an open
 * drawer. On failure it shows a long toast with the reason.
 */
package ru.ralmeno.app

import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GrindChatShellActivity.importSelectedCustomWallpaper(
    requestToken: Long,
    ownerAtLaunch: Long,
    uri: Uri,
) {
    val result = withContext(Dispatchers.IO) {
        chatCustomWallpaperStore.importFromUri(
            ownerAtLaunch,
            contentResolver,
            uri,
        )
    }
    // Ignore results of superseded imports or of a different account.
    if (requestToken != customWallpaperImportRequestToken) {
        return
    }
    if (currentLocalCacheOwnerAppUserId() != ownerAtLaunch) {
        return
    }
    when (result) {
        is ChatCustomWallpaperImportResult.Success -> {
            // Cached thumbnail and renderer state are dropped before the setting is saved, so
            // later renders read the newly imported file.
            invalidateCustomWallpaperThumbnail(ownerAtLaunch)
            ChatWallpaperRenderer.invalidateCustom(
                chatCustomWallpaperStore.wallpaperFile(ownerAtLaunch),
            )
            // If saving the setting fails, the method stops here, so the chat is not rebuilt and
            // no success toast appears.
            if (!chatSettingsStore.setCustomWallpaper(ownerAtLaunch)) {
                Toast.makeText(
                    this,
                    "Не удалось сохранить настройку фона",
                    Toast.LENGTH_SHORT,
                ).show()
                return
            }
            rebuildVisibleChatForWallpaperChange()
            // Drawer updates run only while the rooms drawer overlay exists.
            roomsDrawerOverlay?.let { panel ->
                updateWallpaperDrawerIfOpen(panel)
                ensureCustomWallpaperThumbnailLoaded(panel)
            }
            Toast.makeText(this, "Свой фон установлен", Toast.LENGTH_SHORT).show()
        }
        is ChatCustomWallpaperImportResult.Failure -> {
            Toast.makeText(
                this,
                customWallpaperImportErrorMessage(result.reason),
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
