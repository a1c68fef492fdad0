/*
 * Orders contest tracks by their createdAt text; a blank value is replaced by the string "9999"
 * before comparing.
 */
package ru.ralmeno.app

class ContestTrackCreatedAtComparator : Comparator<ApiClient.ContestTrack> {
    override fun compare(a: ApiClient.ContestTrack, b: ApiClient.ContestTrack): Int {
        val aCreatedAt = a.createdAt.ifBlank { "9999" }
        val bCreatedAt = b.createdAt.ifBlank { "9999" }
        return compareValues(aCreatedAt, bCreatedAt)
    }
}
