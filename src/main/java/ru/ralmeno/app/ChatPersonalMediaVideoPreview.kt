/*
 * Decodes the first sync frame of a video file as a Bitmap scaled to fit the given bounds. It
 * returns null for a missing file, bad bounds, no frame or any failure.
 */
package ru.ralmeno.app

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import java.io.File
import kotlin.math.min

internal object ChatPersonalMediaVideoPreview {
    fun decode(file: File, maxWidth: Int, maxHeight: Int): Bitmap? {
        if (!file.isFile || maxWidth <= 0 || maxHeight <= 0) {
            return null
        }
        val retriever = MediaMetadataRetriever()
        return runCatching {
            retriever.setDataSource(file.absolutePath)
            val frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: return@runCatching null
            val widthScale = maxWidth.toFloat() / frame.width.coerceAtLeast(1)
            val heightScale = maxHeight.toFloat() / frame.height.coerceAtLeast(1)
            // Never upscales. For example, a 1920x1080 frame with 480x480 bounds gets scale 0.25
            // and becomes 480x270.
            val scale = min(1f, min(widthScale, heightScale))
            if (scale >= 0.999f) {
                return@runCatching frame
            }
            val scaledWidth = (frame.width * scale).toInt().coerceAtLeast(1)
            val scaledHeight = (frame.height * scale).toInt().coerceAtLeast(1)
            val scaledFrame = Bitmap.createScaledBitmap(frame, scaledWidth, scaledHeight, true)
            // The original frame is recycled only when scaling produced a new bitmap, so the
            // returned bitmap is never recycled.
            if (scaledFrame !== frame) {
                runCatching { frame.recycle() }
            }
            scaledFrame
        }.getOrNull().also {
            runCatching { retriever.release() }
        }
    }
}
