/*
 * Wraps a previous comparator and breaks its ties by ascending distancePx. With ZoneRankComparator
 * as previous, candidates in the same zone sort nearest first.
 */
package ru.ralmeno.app

import kotlin.comparisons.compareValues

private class ZoneThenDistanceComparator(
    private val previous: Comparator<ChatViewportMediaLoadCoordinator.Candidate>,
) : Comparator<ChatViewportMediaLoadCoordinator.Candidate> {
    override fun compare(
        a: ChatViewportMediaLoadCoordinator.Candidate,
        b: ChatViewportMediaLoadCoordinator.Candidate,
    ): Int {
        val zoneComparison = previous.compare(a, b)
        if (zoneComparison != 0) return zoneComparison
        return compareValues(a.distancePx, b.distancePx)
    }
}
