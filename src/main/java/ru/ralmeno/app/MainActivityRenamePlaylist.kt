/*
 * Applies a playlist rename on the server to local state. On success the returned playlist
 * replaces the cached copy and the open screen is redrawn; otherwise the error code picks a
 * response.
 */
package ru.ralmeno.app

internal suspend fun MainActivity.applyPlaylistRename(playlist: ApiClient.Playlist, title: String) {
    val result = ApiClient.renamePlaylist(playlist.id, title)
    // Cleared before branching, so the busy marker is released whatever the outcome.
    playlistBusyId = null

    val updated = result.playlist
    if (result.ok && updated != null) {
        playlists = playlists.map { item -> if (item.id == playlist.id) updated else item }
        if (activePlaylist?.id == playlist.id) {
            activePlaylist = updated
        }

        if (activeSection == "playlists") {
            renderPlaylistsScreen()
        } else if (activeSection == "playlist_tracks") {
            renderPlaylistTracks()
        }

        showUiMessage("Плейлист переименован")
        return
    }

    when (result.error) {
        "auth_required" -> {
            refreshAuthState()
            showLoginDialog()
        }
        "invalid_request" -> showUiMessage("Некорректное название")
        else -> showUiMessage("Не удалось переименовать")
    }
}
