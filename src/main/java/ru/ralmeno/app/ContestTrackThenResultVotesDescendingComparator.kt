/*
 * Applies the wrapped comparator, then puts contest tracks with more resultVotes first when it
 * returns zero.
 */
package ru.ralmeno.app

import java.util.Comparator

internal class ContestTrackThenResultVotesDescendingComparator<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T) = previous.compare(a, b).takeIf { it != 0 }
        ?: ((b as ApiClient.ContestTrack).resultVotes).compareTo((a as ApiClient.ContestTrack).resultVotes)
}
