/*
 * Loads the artist profiles the user can upload as, caches them on the activity, preselects one
 * through setUploadArtist and then passes the list to onReady. On failure or an empty list it only
 * shows a message, and it leaves both the cache and the selection unchanged.
 */
package ru.ralmeno.app

import android.widget.TextView
import kotlin.jvm.internal.Ref

suspend fun ensureUploadArtistsLoaded(
    activity: MainActivity,
    onReady: (List<ApiClient.UploadArtist>) -> Unit,
    selectedUploadArtist: Ref.ObjectRef<ApiClient.UploadArtist?>,
    artistLabel: TextView
) {
    val result = ApiClient.loadUploadArtists()
    if (result.ok && result.artists.isNotEmpty()) {
        activity.cachedUploadArtists = result.artists
        // Prefer the primary artist, otherwise fall back to the first one
        val current =
            activity.cachedUploadArtists.firstOrNull { it.isPrimary } ?: activity.cachedUploadArtists.first()
        setUploadArtist(
            selectedUploadArtist,
            artistLabel,
            activity,
            current
        )
        // The list is handed on only after the selection is set.
        onReady(activity.cachedUploadArtists)
    } else {
        activity.showUiMessage("Не удалось загрузить артистов")
    }
}
