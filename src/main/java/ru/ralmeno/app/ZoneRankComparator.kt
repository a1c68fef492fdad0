/*
 * Orders candidates by ascending zone rank only. Candidates of equal rank stay tied for later
 * comparators to break.
 */
package ru.ralmeno.app

import kotlin.comparisons.compareValues

private class ZoneRankComparator : Comparator<ChatViewportMediaLoadCoordinator.Candidate> {
    override fun compare(
        a: ChatViewportMediaLoadCoordinator.Candidate,
        b: ChatViewportMediaLoadCoordinator.Candidate,
    ): Int = compareValues(a.zone.rank, b.zone.rank)
}
