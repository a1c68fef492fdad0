/*
 * Uses the wrapped comparator first and settles its ties by descending track id, because b is
 * compared to a.
 */
package ru.ralmeno.app

import java.util.Comparator

internal class ContestTrackThenIdDescendingComparator<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T) = previous.compare(a, b).takeIf { it != 0 }
        ?: ((b as ApiClient.ContestTrack).track.id).compareTo((a as ApiClient.ContestTrack).track.id)
}
