/*
 * Pixel arithmetic for a scroll anchor: derive a top offset, measure the post-layout error and
 * test it against a tolerance.
 */
package ru.ralmeno.app

import kotlin.math.abs

object ChatTextRecyclerAnchorPolicy {
    const val DEFAULT_TOLERANCE_PX: Int = 2

    internal fun approximateTopOffsetPx(
        requestedOffsetPx: Int,
        sourceRowHeightPx: Int,
        alignBottom: Boolean
    ): Int {
        return if (alignBottom) {
            // Requested 500 with row height 120 gives 380; a negative height counts as 0.
            requestedOffsetPx - sourceRowHeightPx.coerceAtLeast(0)
        } else {
            requestedOffsetPx
        }
    }

    internal fun correctionPx(
        actualOffsetPx: Int,
        requestedOffsetPx: Int
    ): Int {
        return actualOffsetPx - requestedOffsetPx
    }

    internal fun isWithinTolerance(
        errorPx: Int,
        tolerancePx: Int = DEFAULT_TOLERANCE_PX
    ): Boolean {
        // A negative tolerance becomes 0, allowing only exact matches.
        return abs(errorPx) <= tolerancePx.coerceAtLeast(0)
    }
}
