/*
 * Creates a playlist on the server, then adds one track to it, and updates the local playlists
 * list and the user-facing message from the two responses. After each response playlistBusyTrackId
 * is cleared and favorite actions are resynced, whether it succeeded or not.
 */
package ru.ralmeno.app

import kotlin.collections.filterNot

internal suspend fun MainActivity.createPlaylistAndAddTrack(title: String, trackId: Long) {
    val created = ApiClient.createPlaylist(title)
    val createdPlaylist = created.playlist
    if (!created.ok || createdPlaylist == null) {
        playlistBusyTrackId = null
        syncFullFavoriteActions(); when {
            created.error == "auth_required" -> {
                showUiMessage("Войдите, чтобы создать плейлист")
                refreshAuthState()
                showLoginDialog()
            }

            created.error == "invalid_title" -> showUiMessage("Название слишком короткое")
            else -> showUiMessage("Не удалось создать плейлист")
        }
        return
    }
    val added = ApiClient.addTrackToPlaylist(createdPlaylist.id, trackId)
    playlistBusyTrackId = null
    syncFullFavoriteActions(); if (!added.ok) {
        // Creation succeeded even though adding failed, so the new playlist still goes to the
        // front, replacing any entry with the same id.
        playlists = listOf(createdPlaylist) + playlists.filterNot { it.id == createdPlaylist.id }
        showUiMessage("Плейлист создан, но трек не добавлен")
        return
    }
    // Without a playlist in the response the count is bumped locally, e.g. tracksCount 0 becomes
    // 1.
    val updatedPlaylist = added.playlist ?: createdPlaylist.copy(tracksCount = createdPlaylist.tracksCount + 1)
    playlists = listOf(updatedPlaylist) + playlists.filterNot { it.id == updatedPlaylist.id }
    showUiMessage(if (added.alreadyExists) "Плейлист создан, трек уже был добавлен" else "Плейлист создан, трек добавлен")
}
