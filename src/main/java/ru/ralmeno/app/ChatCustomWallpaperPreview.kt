/*
 * Pairs a wallpaper preview bitmap with its revision and stamp strings.
 */
package ru.ralmeno.app

import android.graphics.Bitmap

data class ChatCustomWallpaperPreview(
    val bitmap: Bitmap,
    val wallpaperRevision: String,
    val wallpaperStamp: String,
)
