/*
 * Wraps a static decode of downloaded bytes as a suspend lambda. It captures the loader, the
 * download and the target size so that decodeStatic can run with them later.
 */
package ru.ralmeno.app

import android.graphics.Bitmap

private class ChatMediaImageLoaderLoadImage7(
    private val loader: ChatMediaImageLoader,
    private val downloaded: ChatMediaImageLoader.DownloadedImage,
    private val width: Int,
    private val height: Int,
) : suspend () -> Bitmap? {
    override suspend fun invoke(): Bitmap? {
        return loader.decodeStatic(
            bytes = downloaded.bytes,
            contentType = downloaded.contentType,
            targetWidthPx = width,
            targetHeightPx = height,
        )
    }
}
