/*
 * Exposes the loader's bitmapByteCount as a plain (Bitmap) -> Long function object.
 */
package ru.ralmeno.app

import android.graphics.Bitmap

private class ChatMediaImageLoaderBitmapByteCount(private val loader: ChatMediaImageLoader) : (Bitmap) -> Long {
    override fun invoke(bitmap: Bitmap): Long = loader.bitmapByteCount(bitmap)
}
