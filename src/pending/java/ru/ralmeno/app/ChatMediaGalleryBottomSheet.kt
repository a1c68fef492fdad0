package ru.ralmeno.app

/**
 * Returns null on a failed load and also when the loader returns a non-bitmap image.
 */
internal suspend fun ChatMediaImageLoader.loadBitmap(
    rawUrl: String,
    targetWidthPx: Int,
    targetHeightPx: Int
): android.graphics.Bitmap? = (loadImage(
    rawUrl = rawUrl,
    targetWidthPx = targetWidthPx,
    targetHeightPx = targetHeightPx,
    opaque = false,
    abortIfExceedsDensityLimit = null
) as? ChatMediaImageLoader.DecodedImage.BitmapImage)?.bitmap
