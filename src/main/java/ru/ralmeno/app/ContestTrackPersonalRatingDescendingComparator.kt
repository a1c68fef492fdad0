/*
 * Orders contest tracks from highest to lowest personalRating by passing the arguments to
 * compareValues in swapped order.
 */
package ru.ralmeno.app

class ContestTrackPersonalRatingDescendingComparator : Comparator<ApiClient.ContestTrack> {
    override fun compare(a: ApiClient.ContestTrack, b: ApiClient.ContestTrack): Int {
        return compareValues(b.personalRating, a.personalRating)
    }
}
