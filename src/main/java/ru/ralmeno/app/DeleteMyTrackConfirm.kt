/*
 * Deletes one of the user's tracks on the server. On success it clears PageMemoryCache, removes
 * the track from all three in-memory track lists, closes the dialog and redraws the profile page,
 * but only while the profile section is shown with no album open. On failure it turns off the
 * deleting state on both buttons and shows a message chosen from the error code.
 */
package ru.ralmeno.app

import android.app.Dialog
import android.widget.Button

internal suspend fun MainActivity.deleteMyTrackConfirm(
    track: Track,
    dialog: Dialog,
    cancel: Button,
    delete: Button
) {
    val result = ApiClient.deleteMyTrack(track.id)
    if (result.ok) {
        // Filtering uses the larger of the returned id and the requested one, so a returned 0 for
        // track 42 still removes 42.
        val deletedId = result.trackId.coerceAtLeast(track.id)
        PageMemoryCache.clear()
        profileTracks = profileTracks.filterNot { it.id == deletedId }
        profileAllTracks = profileAllTracks.filterNot { it.id == deletedId }
        tracks = tracks.filterNot { it.id == deletedId }
        showUiMessage("Трек удалён")
        dialog.dismiss()
        val currentProfileUser = profileUser
        if (activeSection == "profile" && currentProfileUser != null) {
            if (activeProfileAlbum == null) {
                renderMyPage(
                    user = currentProfileUser,
                    albums = profileAlbums
                )
            }
        }
    } else {
        setDeleting(cancel, delete, false)
        showUiMessage(
            when (result.error) {
                "auth_required" -> "Нужно войти заново"
                "track_not_found" -> "Трек не найден"
                "forbidden" -> "Можно удалять только свои треки"
                else -> "Не удалось удалить трек"
            }
        )
    }
}
