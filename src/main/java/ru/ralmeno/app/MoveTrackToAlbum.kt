/*
 * Sends a track to the chosen album. On success it removes the track from the root profile lists
 * and raises that album's count by one. On failure it restores the apply control so the move can
 * be retried.
 */
package ru.ralmeno.app

import android.app.Dialog
import android.widget.TextView

internal suspend fun MainActivity.moveTrackToAlbum(
    track: Track,
    album: ApiClient.Album,
    dialog: Dialog,
    applyView: TextView,
) {
    val result = ApiClient.moveMyTrackToAlbum(track.id, album.id)
    if (result.ok) {
        // Убираем трек из корневых списков профиля и увеличиваем счётчик
        // выбранного альбома сразу после успешного ответа.
        PageMemoryCache.clear()
        profileTracks = profileTracks.filterNot { it.id == track.id }
        profileAllTracks = profileAllTracks.filterNot { it.id == track.id }
        tracks = tracks.filterNot { it.id == track.id }
        // Only the album with the matching id changes; for example, a count of 3 becomes 4.
        profileAlbums = profileAlbums.map { current ->
            if (current.id == album.id) current.copy(tracksCount = current.tracksCount + 1) else current
        }
        showUiMessage("Трек перенесён в альбом")
        dialog.dismiss()
        val currentProfileUser = profileUser
        // Redraws only when the root profile view is showing, with no album open.
        if (activeSection == "profile" && currentProfileUser != null && activeProfileAlbum == null) {
            renderMyPage(currentProfileUser, profileAlbums)
        }
    } else {
        applyView.isEnabled = true
        applyView.alpha = 1f
        showUiMessage(moveTrackAlbumErrorMessage(result.error))
    }
}
