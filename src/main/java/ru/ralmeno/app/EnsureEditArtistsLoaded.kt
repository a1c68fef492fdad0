/*
 * Fetches the upload artists, caches them on MainActivity, selects the artist the edit form shows
 * and passes the cached list to onReady. A failed request or an empty list only shows a message
 * and changes nothing.
 */
package ru.ralmeno.app

import android.widget.TextView

import kotlin.jvm.internal.Ref

internal suspend fun ensureEditArtistsLoaded(
    activity: MainActivity,
    initialEditArtistProfileId: Long,
    baselineEditArtistProfileId: Ref.LongRef,
    onReady: (List<ApiClient.UploadArtist>) -> Unit,
    selectedEditArtist: Ref.ObjectRef<ApiClient.UploadArtist?>,
    artistLabel: TextView
) {
    val result = ApiClient.loadUploadArtists()
    // The non-empty check also means the final first() fallback below has an element.
    if (result.ok && result.artists.isNotEmpty()) {
        activity.cachedUploadArtists = result.artists
        // Prefer the track's current artist, then the primary one, then the first available
        val current = activity.cachedUploadArtists.firstOrNull { it.artistProfileId == initialEditArtistProfileId }
            ?: activity.cachedUploadArtists.firstOrNull { it.isPrimary }
            ?: activity.cachedUploadArtists.first()
        activity.setEditArtist(selectedEditArtist, artistLabel, activity, current)
        // Only a zero or negative initial id moves the baseline, e.g. initial 0 with primary
        // artist 7 gives baseline 7; a positive id leaves it untouched.
        if (initialEditArtistProfileId <= 0L) baselineEditArtistProfileId.element = current.artistProfileId
        onReady(activity.cachedUploadArtists)
    } else activity.showUiMessage("Не удалось загрузить артистов")
}
