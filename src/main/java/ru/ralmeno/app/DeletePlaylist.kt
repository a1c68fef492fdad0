/*
 * Deletes a playlist on the server and, on success, drops it from the local list; if that playlist
 * is the one open, the user is sent back to the playlists screen, otherwise the list is
 * re-rendered.
 */
package ru.ralmeno.app

import kotlin.collections.filterNot

internal suspend fun MainActivity.deletePlaylist(playlist: ApiClient.Playlist) {
    val result = ApiClient.deletePlaylist(playlist.id)
    playlistBusyId = null
    if (!result.ok) {
        if (result.error == "auth_required") {
            refreshAuthState()
            showLoginDialog()
        } else {
            showUiMessage("Не удалось удалить плейлист")
        }
        return
    }

    playlists = playlists.filterNot { it.id == playlist.id }
    if (activeSection == "playlist_tracks" && activePlaylist?.id == playlist.id) {
        activePlaylist = null
        showUiMessage("Плейлист удалён")
        openMyPlaylists()
    } else {
        renderPlaylistsScreen()
        showUiMessage("Плейлист удалён")
    }
}
