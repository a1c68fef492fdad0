/*
 * Fetches a playlist's tracks and, while the user still views that playlist, renders them as the
 * full list, then scrolls to the top and refreshes the now-playing bubble. Failures other than
 * cancellation show an error message, and the finally block only hides the loading bar.
 */
package ru.ralmeno.app

import android.view.View
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun MainActivity.showPlaylistTracks(
    playlist: ApiClient.Playlist,
    navGeneration: Int,
) {
    try {
        val result = ApiClient.loadPlaylistTracks(playlist.id)
        if (!isNavigationCurrent(navGeneration) || activeSection != "playlist_tracks" || activePlaylist?.id != playlist.id) return
        if (!result.ok) {
            // An expired login opens the sign-in dialog instead of the error message, and a blank
            // error becomes network_error.
            if (result.error == "auth_required") { refreshAuthState(); showLoginDialog(); return }
            throw IllegalStateException(result.error.ifBlank { "network_error" })
        }
        activePlaylist = result.playlist ?: playlist
        tracks = result.tracks; nextOffset = tracks.size; hasMoreTracks = false
        renderPlaylistTracks()
        postToViewUiForNavigation(scroll, navGeneration) {
            scroll.scrollTo(0, 0)
            updateNowPlayingBubble()
        }
    } catch (error: Throwable) {
        // Cancellation is rethrown so it reaches the caller instead of showing an error.
        if (error is CancellationException) throw error
        if (isNavigationCurrent(navGeneration) && activeSection == "playlist_tracks" && activePlaylist?.id == playlist.id) {
            clearTrackRows(); showTrackListMessage("Не удалось загрузить плейлист")
        }
    } finally {
        if (isNavigationCurrent(navGeneration) && activeSection == "playlist_tracks" && activePlaylist?.id == playlist.id) {
            loadingBar.visibility = View.GONE
        }
    }
}
