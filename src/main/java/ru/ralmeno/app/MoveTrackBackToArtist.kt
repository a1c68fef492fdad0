/*
 * Moves a track out of an album by sending album id 0. On success it patches the local track
 * lists, the album's count and the navigation stack without refetching. On failure it re-enables
 * the dialog buttons through setMoving.
 */
package ru.ralmeno.app

import android.app.Dialog
import android.widget.Button

internal suspend fun MainActivity.moveTrackBackToArtist(
    track: Track,
    album: ApiClient.Album,
    dialog: Dialog,
    cancel: Button,
    move: Button,
) {
    val result = ApiClient.moveMyTrackToAlbum(track.id, 0L)
    if (result.ok) {
        // Сразу отражаем перенос в локальных списках треков, в карточке альбома
        // и в стеке навигации.
        PageMemoryCache.clear()
        profileTracks = profileTracks.filterNot { it.id == track.id }
        // The track is put at the front of profileAllTracks; filtering it out first keeps it from
        // appearing twice.
        profileAllTracks = (listOf(track) + profileAllTracks.filterNot { it.id == track.id })
        tracks = tracks.filterNot { it.id == track.id }

        // The count never drops below zero; for example, 0 stays 0 instead of becoming -1.
        val updatedAlbum = album.copy(tracksCount = (album.tracksCount - 1).coerceAtLeast(0))
        activeProfileAlbum = updatedAlbum
        profileAlbums = profileAlbums.map { if (it.id == updatedAlbum.id) updatedAlbum else it }
        syncMovedBackTrackWithNavigationStack(track, updatedAlbum)

        showUiMessage("Трек убран из альбома")
        dialog.dismiss()
        val currentProfileUser = profileUser
        // Redraws only while the album page is still the active section.
        if (activeSection == "profile_album" && currentProfileUser != null) {
            renderMyAlbum(currentProfileUser, updatedAlbum)
        }
    } else {
        setMoving(cancel, move, false)
        showUiMessage(moveTrackAlbumErrorMessage(result.error))
    }
}
