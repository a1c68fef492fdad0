/*
 * Orders contest tracks by ascending resultPlace; a place of zero or less becomes Int.MAX_VALUE,
 * so unplaced tracks sort no earlier than any placed one.
 */
package ru.ralmeno.app

class ContestTrackResultPlaceComparator : Comparator<ApiClient.ContestTrack> {
    override fun compare(a: ApiClient.ContestTrack, b: ApiClient.ContestTrack): Int {
        val aPlace = if (a.resultPlace > 0) a.resultPlace else Int.MAX_VALUE
        val bPlace = if (b.resultPlace > 0) b.resultPlace else Int.MAX_VALUE
        return compareValues(aPlace, bPlace)
    }
}
