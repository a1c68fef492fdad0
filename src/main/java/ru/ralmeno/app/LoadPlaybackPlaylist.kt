/*
 * Fetches a playlist's tracks and, while the user still views that playlist, makes them the track
 * list, renders it and flushes any pending now-playing scroll. Failures other than cancellation
 * show an error message, and the finally block clears the loading flags.
 */
package ru.ralmeno.app

import android.view.View
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun MainActivity.loadPlaybackPlaylist(
    playlist: ApiClient.Playlist,
    navGeneration: Int,
) {
    try {
        val result = ApiClient.loadPlaylistTracks(playlist.id)
        // The request suspends, so the response is dropped if the navigation generation, section
        // or playlist changed meanwhile.
        if (!isNavigationCurrent(navGeneration) || activeSection != "playlist_tracks" || activePlaylist?.id != playlist.id) return
        if (!result.ok) {
            if (result.error == "auth_required")  { refreshAuthState(); showLoginDialog(); return }
            throw IllegalStateException(result.error.ifBlank { "network_error" })
        }
        activePlaylist = result.playlist ?: playlist
        // One response holds every track, so the offset is set to their count and paging stops.
        tracks = result.tracks; nextOffset = tracks.size; hasMoreTracks = false
        renderPlaylistTracks()
        postToViewUiForNavigation(list, navGeneration) {
            flushPendingNowPlayingScroll()
        }
    } catch (error: Throwable) {
        if (error is CancellationException) throw error
        if (isNavigationCurrent(navGeneration) && activeSection == "playlist_tracks" && activePlaylist?.id == playlist.id) {
            clearTrackRows(); showTrackListMessage("Не удалось загрузить плейлист")
        }
    } finally {
        if (isNavigationCurrent(navGeneration) && activeSection == "playlist_tracks" && activePlaylist?.id == playlist.id) {
            // The reset runs only while this load is still current, so a newer load keeps its own
            // loading state.
            loadingBar.visibility = View.GONE; isLoadingTracks = false; loadingSection = null
        }
    }
}
