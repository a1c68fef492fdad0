/*
 * Makes side-effect-free geometry and budget decisions for inline GIFs. activationRegion stretches
 * the viewport by whole viewport heights, reaching further in the scroll direction. The visibility
 * helpers decide whether a GIF should start or keep playing. All arithmetic widens to Long and
 * clamps so large rects cannot overflow.
 */
package ru.ralmeno.app

import android.graphics.Rect
import kotlin.math.min

/** Pure viewport decisions for inline GIF rendering and playback. */
internal object ChatInlineGifViewportPolicy {
    const val ACTIVE_ENTER_FRACTION = 0.18f
    const val ACTIVE_EXIT_FRACTION = 0.06f
    const val MAX_ACTIVE_PLAYERS = 10

    /** Prewarming is disabled: no player is started ahead of activation. */
    const val MAX_PREWARM_PLAYERS = 0
    const val MIN_ADAPTIVE_ACTIVE_PLAYERS = 2
    const val MAX_ACTIVE_ANIMATED_IMAGES = 10
    const val ACTIVE_LEAD_VIEWPORTS = 3
    const val ACTIVE_TRAIL_VIEWPORTS = 1
    const val ACTIVE_IDLE_VIEWPORTS = 2
    const val ACTIVE_RETENTION_EXTRA_VIEWPORTS = 1
    const val MAX_READY_VIDEO_GIFS = 10
    const val MAX_NEW_PLAYER_STARTS_MOTION_PER_FRAME = 0
    const val MAX_NEW_PLAYER_STARTS_IDLE_PER_FRAME = 2

    @Deprecated(
        message = "Use activationRegion() for direction-aware playback geometry",
        replaceWith = ReplaceWith("activationRegion(viewport, scrollDirection, alreadyActive)"),
    )
    /**
     * Twice the viewport height, clamped to Int range; negative heights count as 0.
     */
    fun preloadMarginPx(viewportHeight: Int): Int = safeMultiply(viewportHeight.coerceAtLeast(0), 2)

    /**
     * Free active slots capped by MAX_PREWARM_PLAYERS, so this is 0 for any count; e.g. 4 active
     * gives min(0, 6) = 0.
     */
    fun maxPrewarmPlayers(activePlayerCount: Int): Int =
        min(
            MAX_PREWARM_PLAYERS,
            (MAX_ACTIVE_PLAYERS - activePlayerCount.coerceAtLeast(0)).coerceAtLeast(0),
        )

    fun maxNewPlayerStarts(viewportMotionActive: Boolean): Int =
        if (viewportMotionActive) {
            MAX_NEW_PLAYER_STARTS_MOTION_PER_FRAME
        } else {
            MAX_NEW_PLAYER_STARTS_IDLE_PER_FRAME
        }

    fun activationRegion(
        viewport: Rect,
        scrollDirection: Int,
        alreadyActive: Boolean,
    ): Rect {
        val viewportHeight = viewport.height().coerceAtLeast(0)
        // Already-active GIFs get one extra viewport on each side, so they do not stop right at
        // the region edge.
        val retention = if (alreadyActive) ACTIVE_RETENTION_EXTRA_VIEWPORTS else 0
        val up: Int
        val down: Int
        when {
            // A positive direction leads below: viewport 0..1000, not active, gives up 1 and down
            // 3, so the region is -1000..4000.
            scrollDirection > 0 -> {
                up = ACTIVE_TRAIL_VIEWPORTS + retention
                down = ACTIVE_LEAD_VIEWPORTS + retention
            }
            scrollDirection < 0 -> {
                up = ACTIVE_LEAD_VIEWPORTS + retention
                down = ACTIVE_TRAIL_VIEWPORTS + retention
            }
            else -> {
                // With no direction it is two viewports each way, or three when already active.
                up = ACTIVE_IDLE_VIEWPORTS + retention
                down = ACTIVE_IDLE_VIEWPORTS + retention
            }
        }
        return Rect(
            viewport.left,
            safeOffset(viewport.top, -safeMultiply(viewportHeight, up)),
            viewport.right,
            safeOffset(viewport.bottom, safeMultiply(viewportHeight, down)),
        )
    }

    fun intersectionAreaPx(bounds: Rect, viewport: Rect): Int {
        val left = maxOf(bounds.left, viewport.left)
        val top = maxOf(bounds.top, viewport.top)
        val right = minOf(bounds.right, viewport.right)
        val bottom = minOf(bounds.bottom, viewport.bottom)
        // Disjoint rects, or rects that only touch, share no area.
        return if (right <= left || bottom <= top) {
            0
        } else {
            ((right - left).toLong() * (bottom - top).toLong())
                .coerceAtMost(Int.MAX_VALUE.toLong())
                .toInt()
        }
    }

    fun visibleFraction(bounds: Rect, viewport: Rect): Float {
        val visibleArea = intersectionAreaPx(bounds, viewport)
        val imageArea = bounds.width().coerceAtLeast(0).toLong() *
            bounds.height().coerceAtLeast(0).toLong()
        if (visibleArea <= 0 || imageArea <= 0L) return 0f
        // E.g. 100x200 bounds with 100x50 visible give 5000/20000 = 0.25.
        return (visibleArea.toDouble() / imageArea.toDouble())
            .toFloat()
            .coerceIn(0f, 1f)
    }

    fun isMeaningfullyVisible(
        bounds: Rect,
        viewport: Rect,
        alreadyActive: Boolean,
    ): Boolean {
        // A new GIF needs 18% visible, but an active one stays until it drops below 6%, so small
        // scrolls at the edge do not toggle playback.
        val threshold = if (alreadyActive) ACTIVE_EXIT_FRACTION else ACTIVE_ENTER_FRACTION
        return visibleFraction(bounds, viewport) >= threshold
    }

    /**
     * Strict comparisons mean rects sharing only an edge do not intersect.
     */
    fun intersects(bounds: Rect, region: Rect): Boolean =
        bounds.right > region.left &&
            bounds.left < region.right &&
            bounds.bottom > region.top &&
            bounds.top < region.bottom

    /**
     * Vertical gap only, 0 on vertical overlap whatever the horizontal position.
     */
    fun verticalDistancePx(bounds: Rect, viewport: Rect): Int = when {
        bounds.bottom <= viewport.top -> viewport.top - bounds.bottom
        bounds.top >= viewport.bottom -> bounds.top - viewport.bottom
        else -> 0
    }

    /**
     * Ahead means fully past the viewport edge in the scroll direction; with no direction nothing
     * is ahead.
     */
    fun isAheadOfViewport(bounds: Rect, viewport: Rect, scrollDirection: Int): Boolean = when {
        scrollDirection > 0 -> bounds.top >= viewport.bottom
        scrollDirection < 0 -> bounds.bottom <= viewport.top
        else -> false
    }

    /**
     * Negative products clamp to 0, so results are never negative.
     */
    private fun safeMultiply(value: Int, multiplier: Int): Int =
        (value.toLong() * multiplier.toLong())
            .coerceIn(0L, Int.MAX_VALUE.toLong())
            .toInt()

    /**
     * Saturates at the Int bounds instead of wrapping, so a huge region still extends the right
     * way.
     */
    private fun safeOffset(value: Int, delta: Int): Int =
        (value.toLong() + delta.toLong())
            .coerceIn(Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong())
            .toInt()
}
