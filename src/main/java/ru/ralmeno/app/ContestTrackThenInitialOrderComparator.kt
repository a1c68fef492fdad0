/*
 * Breaks ties of the wrapped comparator by each track's position in the activity's
 * contestInitialOrder list.
 */
package ru.ralmeno.app

import java.util.Comparator

internal class ContestTrackThenInitialOrderComparator<T>(
    private val previous: Comparator<T>,
    private val activity: MainActivity
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val base = previous.compare(a, b)
        if (base != 0) return base
        // Ids missing from the list map to Int.MAX_VALUE, so they sort last and tie with each
        // other; with order [7, 3], id 3 comes before id 9.
        val ai = activity.contestInitialOrder.indexOf((a as ApiClient.ContestTrack).track.id).takeIf { it >= 0 } ?: Int.MAX_VALUE
        val bi = activity.contestInitialOrder.indexOf((b as ApiClient.ContestTrack).track.id).takeIf { it >= 0 } ?: Int.MAX_VALUE
        if (ai != bi) return ai.compareTo(bi)
        return 0
    }
}
