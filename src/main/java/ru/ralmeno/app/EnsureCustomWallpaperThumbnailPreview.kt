/*
 * Loads or creates the custom wallpaper preview for the given owner through the wallpaper store.
 */
package ru.ralmeno.app

internal fun GrindChatShellActivity.ensureCustomWallpaperThumbnailPreview(
    ownerAtLoad: Long,
): ChatCustomWallpaperPreview? = chatCustomWallpaperStore.loadOrCreatePreview(ownerAtLoad)
