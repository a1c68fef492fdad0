/*
 * Keeps decoded chat media bitmaps in two LRU caches, each bounded by entry count and total bytes.
 * One holds full bitmaps and the other holds previews no longer than 144 px on either side. Each
 * entry is weighed by its bitmap byte count. Callers make a preview with createPreview and store
 * it with putPreview, and onTrimMemory shrinks or empties both caches as memory pressure rises.
 */
package ru.ralmeno.app

import android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND
import android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE
import android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE
import android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
import android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
import android.graphics.Bitmap
import kotlin.math.max
import kotlin.math.roundToInt

internal class ChatStaticMediaRecyclerVisualCache(
    maxEntries: Int = MAX_FULL_ENTRIES,
    maxWeightBytes: Long = defaultFullBudgetBytes(),
    previewMaxEntries: Int = MAX_PREVIEW_ENTRIES,
    previewMaxWeightBytes: Long = defaultPreviewBudgetBytes()
) {
    /**
     * Even budgets passed in by the caller are clamped to 12–32 MiB. The default is heap/8, so a
     * 512 MiB heap gives 64 MiB, which is capped to 32.
     */
    private val fullCache = ChatBoundedLruCache<String, Bitmap>(
        maxEntries = maxEntries.coerceAtLeast(1),
        maxWeight = maxWeightBytes.coerceIn(MIN_FULL_BUDGET_BYTES, MAX_FULL_BUDGET_BYTES),
        weightOf = ::bitmapByteCount
    )
    /**
     * Preview budgets are clamped to 6–12 MiB. With a 256 MiB heap, the default heap/24 comes to
     * about 10.7 MiB.
     */
    private val previewCache = ChatBoundedLruCache<String, Bitmap>(
        maxEntries = previewMaxEntries.coerceAtLeast(1),
        maxWeight = previewMaxWeightBytes.coerceIn(
            MIN_PREVIEW_BUDGET_BYTES,
            MAX_PREVIEW_BUDGET_BYTES
        ),
        weightOf = ::bitmapByteCount
    )

    fun get(requestKey: String): Bitmap? = fullCache.get(requestKey)

    fun getPreview(requestKey: String): Bitmap? = previewCache.get(requestKey)

    /**
     * Blank keys and recycled bitmaps are dropped silently here, while putPreview reports them
     * with false.
     */
    fun put(requestKey: String, bitmap: Bitmap) {
        if (requestKey.isNotBlank() && !bitmap.isRecycled) {
            fullCache.put(requestKey, bitmap)
        }
    }

    fun putPreview(requestKey: String, bitmap: Bitmap): Boolean {
        if (requestKey.isBlank() || bitmap.isRecycled) return false
        previewCache.put(requestKey, bitmap)
        return true
    }

    fun createPreview(bitmap: Bitmap): Bitmap? {
        if (bitmap.isRecycled || bitmap.width <= 0 || bitmap.height <= 0) return null
        val longest = max(bitmap.width, bitmap.height)
        // A small bitmap is returned as is, so the preview can be the same object as the full
        // bitmap and be weighed in both caches.
        if (longest <= PREVIEW_LONGEST_SIDE_PX) return bitmap
        // Example: 1080×720 gives a scale of 144/1080 ≈ 0.133, so the result is 144×96.
        val scale = PREVIEW_LONGEST_SIDE_PX.toFloat() / longest
        val width = (bitmap.width * scale).roundToInt().coerceAtLeast(1)
        val height = (bitmap.height * scale).roundToInt().coerceAtLeast(1)
        // If scaling throws or returns a recycled bitmap, the result is null.
        return runCatching { Bitmap.createScaledBitmap(bitmap, width, height, true) }
            .getOrNull()
            ?.takeIf { !it.isRecycled }
    }

    fun clear() {
        fullCache.clear()
        previewCache.clear()
    }

    /**
     * Checks run from the highest level down and the first match wins. MODERATE and above empty
     * both caches, and levels below RUNNING_LOW change nothing.
     */
    fun onTrimMemory(level: Int) {
        when {
            level >= TRIM_MEMORY_COMPLETE -> clear()
            level >= TRIM_MEMORY_MODERATE -> clear()
            level >= TRIM_MEMORY_BACKGROUND -> {
                fullCache.trimToFraction(0.25f)
                previewCache.trimToFraction(0.50f)
            }
            level >= TRIM_MEMORY_UI_HIDDEN -> {
                fullCache.trimToFraction(0.50f)
                previewCache.trimToFraction(0.75f)
            }
            level >= TRIM_MEMORY_RUNNING_LOW -> {
                fullCache.trimToFraction(0.50f)
                previewCache.trimToFraction(0.50f)
            }
        }
    }

    internal fun sizeForTest(): Int = fullCache.size()

    internal fun weightBytesForTest(): Long = fullCache.weight()

    internal fun previewSizeForTest(): Int = previewCache.size()

    internal fun previewWeightBytesForTest(): Long = previewCache.weight()

    /**
     * If allocationByteCount throws, the weight falls back to rowBytes × height, never less than
     * 1.
     */
    private fun bitmapByteCount(bitmap: Bitmap): Long {
        return runCatching { bitmap.allocationByteCount.toLong() }
            .getOrElse { (bitmap.rowBytes.toLong() * bitmap.height).coerceAtLeast(1L) }
    }

    private companion object {
        const val MIN_FULL_BUDGET_BYTES = 12L * 1024L * 1024L
        const val MAX_FULL_BUDGET_BYTES = 32L * 1024L * 1024L
        const val MAX_FULL_ENTRIES = 32
        const val PREVIEW_LONGEST_SIDE_PX = 144
        const val MIN_PREVIEW_BUDGET_BYTES = 6L * 1024L * 1024L
        const val MAX_PREVIEW_BUDGET_BYTES = 12L * 1024L * 1024L
        const val MAX_PREVIEW_ENTRIES = 256

        fun defaultFullBudgetBytes(): Long {
            return (Runtime.getRuntime().maxMemory() / 8L)
                .coerceIn(MIN_FULL_BUDGET_BYTES, MAX_FULL_BUDGET_BYTES)
        }

        fun defaultPreviewBudgetBytes(): Long {
            return (Runtime.getRuntime().maxMemory() / 24L)
                .coerceIn(MIN_PREVIEW_BUDGET_BYTES, MAX_PREVIEW_BUDGET_BYTES)
        }
    }
}
