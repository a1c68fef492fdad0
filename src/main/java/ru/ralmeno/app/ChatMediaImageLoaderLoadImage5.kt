/*
 * Wraps a static decode of bytes that were already downloaded as a suspend lambda. It captures the
 * loader, the download's bytes and content type, and the target size, and hands them to
 * decodeStatic when invoked.
 */
package ru.ralmeno.app

import android.graphics.Bitmap

private class ChatMediaImageLoaderLoadImage5(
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
