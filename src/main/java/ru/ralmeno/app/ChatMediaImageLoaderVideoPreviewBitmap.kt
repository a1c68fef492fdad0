/*
 * Wraps a video frame decode for a source URL as a suspend lambda that returns a preview bitmap
 * fitted to the captured target size.
 */
package ru.ralmeno.app

import android.graphics.Bitmap

private class ChatMediaImageLoaderVideoPreviewBitmap(
    private val loader: ChatMediaImageLoader,
    private val sourceUrl: String,
    private val width: Int,
    private val height: Int,
) : (suspend () -> Bitmap?) {
    override suspend fun invoke(): Bitmap? = loader.decodeVideoFrame(
            url = sourceUrl,
            targetWidthPx = width,
            targetHeightPx = height,
        )
}
