package ru.ralmeno.app

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Computes the frame of a media bubble from the target width and, when usable, the source
 * dimensions.
 */
internal object ChatStableMediaGeometryPolicy {
    /**
     * Hints with a side above this, or more than MAX_SOURCE_PIXELS in area, are ignored and the
     * fallback height is used.
     */
    private const val MAX_SOURCE_DIMENSION = 16_384
    private const val MAX_SOURCE_PIXELS = 100_000_000L

    data class Frame(
        val widthPx: Int,
        val heightPx: Int,
    )

    /**
     * Square frames use the width as height. Otherwise a usable source hint gives a proportional
     * height, and [fallbackHeightPx] is used when it is missing; both are clamped to
     * [minimumHeightPx]..[maximumHeightPx].
     */
    fun resolve(
        targetWidthPx: Int,
        fallbackHeightPx: Int,
        keepSquare: Boolean,
        sourceWidthHint: Int = 0,
        sourceHeightHint: Int = 0,
        minimumHeightPx: Int,
        maximumHeightPx: Int,
    ): Frame {
        val width = targetWidthPx.coerceAtLeast(1)
        val fallbackHeight = fallbackHeightPx.coerceAtLeast(1)
        val minimumHeight = minimumHeightPx.coerceAtLeast(1)
        /**
         * Raising the maximum to at least the minimum keeps coerceIn from throwing when the caller
         * passes an inverted range.
         */
        val maximumHeight = maximumHeightPx.coerceAtLeast(minimumHeight)
        val height = when {
            keepSquare -> width
            isUsableHint(sourceWidthHint, sourceHeightHint) ->
                (width.toLong() * sourceHeightHint / sourceWidthHint)
                    .coerceIn(minimumHeight.toLong(), maximumHeight.toLong())
                    .toInt()
            else -> fallbackHeight.coerceIn(minimumHeight, maximumHeight)
        }
        return Frame(width, height)
    }

    /** Returns the currently-published media height; geometry updates must not mutate it. */
    fun mustKeepAttachedFrameHeight(currentHeightPx: Int, decodedWidth: Int, decodedHeight: Int): Int {
        // The decoded dimensions are validated but never change the returned height.
        isUsableHint(decodedWidth, decodedHeight)
        return currentHeightPx.coerceAtLeast(1)
    }

    fun isUsableHint(width: Int, height: Int): Boolean =
        width > 0 &&
            height > 0 &&
            width <= MAX_SOURCE_DIMENSION &&
            height <= MAX_SOURCE_DIMENSION &&
            width.toLong() * height <= MAX_SOURCE_PIXELS
}
