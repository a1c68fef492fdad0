/*
 * Sorts chat media items into zones by how far their bounds lie from the viewport. From the zone
 * and the item's rank among nearby candidates it decides whether to prefetch or prepare the item.
 * It also caps concurrent work depending on whether the viewport is moving, and supplies retry
 * backoff delays by failed-attempt count.
 */
package ru.ralmeno.app

import android.graphics.Rect

/**
 * Pure scheduling rules for chat media warm-up.
 */
internal object ChatMediaPrefetchPolicy {
    const val MAX_NEAREST_READY_ITEMS = 6
    const val MAX_NEAREST_PREFETCH_ITEMS = 20
    const val MAX_CONCURRENT_PREFETCH_MOTION = 1
    const val MAX_CONCURRENT_PREFETCH_IDLE = 4
    const val MAX_CONCURRENT_PREPARE_MOTION = 1
    const val MAX_CONCURRENT_PREPARE_IDLE = 4

    /**
     * Aliases the idle prefetch cap.
     */
    const val MAX_CONCURRENT_PREFETCH = MAX_CONCURRENT_PREFETCH_IDLE
    // Prefetch reaches ten viewports around the visible area; prepare reaches 5/4 of a viewport.
    const val PREFETCH_VIEWPORTS = 10
    const val PREPARE_VIEWPORTS_NUMERATOR = 5
    const val PREPARE_VIEWPORTS_DENOMINATOR = 4
    /**
     * Equals the seven entries of the prepare delay table; later attempts use the long delay.
     */
    const val MAX_FAST_RETRY_ATTEMPTS = 7
    const val LONG_RETRY_DELAY_MS = 12_000L
    const val PREFETCH_LONG_RETRY_DELAY_MS = 30_000L
    private val prepareRetryDelaysMs = longArrayOf(200L, 500L, 1_000L, 1_800L, 3_000L, 5_000L, 8_000L)
    private val prefetchRetryDelaysMs = longArrayOf(400L, 1_200L, 3_000L, 8_000L)

    /**
     * rank orders zones from visible (0) to far (3).
     */
    enum class Zone(val rank: Int) {
        VISIBLE(0),
        NEAR(1),
        PREFETCH(2),
        FAR(3)
    }

    fun prefetchMarginPx(viewportHeight: Int): Int =
        viewportHeight.coerceAtLeast(0) * PREFETCH_VIEWPORTS

    /**
     * Multiplying before dividing keeps integer precision: height 800 gives 1000 px, and a
     * negative height gives 0.
     */
    fun prepareMarginPx(viewportHeight: Int): Int =
        viewportHeight.coerceAtLeast(0) * PREPARE_VIEWPORTS_NUMERATOR / PREPARE_VIEWPORTS_DENOMINATOR

    /**
     * The viewport is widened only vertically, first by the prepare margin and then by the
     * prefetch margin. With a viewport height of 800 those margins are 1000 px and 8000 px. Bounds
     * are tested against the narrowest band first, so each item gets the closest zone it reaches.
     */
    fun zone(bounds: Rect, viewport: Rect): Zone {
        if (ChatInlineGifViewportPolicy.intersects(bounds, viewport)) return Zone.VISIBLE
        val prepareMargin = prepareMarginPx(viewport.height())
        val nearViewport = Rect(
            viewport.left,
            viewport.top - prepareMargin,
            viewport.right,
            viewport.bottom + prepareMargin
        )
        if (ChatInlineGifViewportPolicy.intersects(bounds, nearViewport)) return Zone.NEAR
        val margin = prefetchMarginPx(viewport.height())
        val prefetchViewport = Rect(
            viewport.left,
            viewport.top - margin,
            viewport.right,
            viewport.bottom + margin
        )
        return if (ChatInlineGifViewportPolicy.intersects(bounds, prefetchViewport)) {
            Zone.PREFETCH
        } else {
            Zone.FAR
        }
    }

    fun shouldPrepare(zone: Zone): Boolean =
        zone == Zone.VISIBLE || zone == Zone.NEAR

    /** Visible and near items are prefetched, plus the nearest candidates in the prefetch zone. */
    fun shouldPrefetch(zone: Zone, nearestCandidateIndex: Int): Boolean =
        zone == Zone.VISIBLE ||
            zone == Zone.NEAR ||
            (zone == Zone.PREFETCH && nearestCandidateIndex in 0 until MAX_NEAREST_PREFETCH_ITEMS)

    /**
     * Visible and near items are prepared, plus only the few nearest candidates in the prefetch zone.
     */
    fun shouldPrepare(zone: Zone, nearestCandidateIndex: Int): Boolean =
        shouldPrepare(zone) ||
            (zone == Zone.PREFETCH && nearestCandidateIndex in 0 until MAX_NEAREST_READY_ITEMS)

    /**
     * A moving viewport limits both prefetch and prepare to one job at a time, while an idle one
     * allows four.
     */
    fun maxConcurrentPrefetch(viewportMotionActive: Boolean): Int =
        if (viewportMotionActive) MAX_CONCURRENT_PREFETCH_MOTION else MAX_CONCURRENT_PREFETCH_IDLE

    fun maxConcurrentPrepare(viewportMotionActive: Boolean): Int =
        if (viewportMotionActive) MAX_CONCURRENT_PREPARE_MOTION else MAX_CONCURRENT_PREPARE_IDLE

    fun retryDelayMs(failedAttemptCount: Int): Long =
        prepareRetryDelayMs(failedAttemptCount)

    /**
     * Attempt 1 waits 200 ms and attempt 7 waits 8000 ms, and attempts beyond 7 wait 12,000 ms. A
     * count of zero or less means no delay.
     */
    fun prepareRetryDelayMs(failedAttemptCount: Int): Long =
        if (failedAttemptCount <= 0) 0L else {
            prepareRetryDelaysMs.getOrElse(failedAttemptCount - 1) { LONG_RETRY_DELAY_MS }
        }

    /**
     * Attempt 1 waits 400 ms and attempt 4 waits 8000 ms, and attempts beyond 4 wait 30,000 ms.
     */
    fun prefetchRetryDelayMs(failedAttemptCount: Int): Long =
        if (failedAttemptCount <= 0) 0L else {
            prefetchRetryDelaysMs.getOrElse(failedAttemptCount - 1) { PREFETCH_LONG_RETRY_DELAY_MS }
        }

    fun verticalDistancePx(bounds: Rect, viewport: Rect): Int =
        ChatInlineGifViewportPolicy.verticalDistancePx(bounds, viewport)
}
