/*
 * Orders contest tracks by the wrapped comparator and breaks its ties by ascending track id.
 */
package ru.ralmeno.app

import java.util.Comparator

internal class ContestTrackResultsThenIdComparator<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T) = previous.compare(a, b).takeIf { it != 0 }
        ?: ((a as ApiClient.ContestTrack).track.id).compareTo((b as ApiClient.ContestTrack).track.id)
}
