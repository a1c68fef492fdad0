/*
 * Deletes an album on the server. On success it drops the album from profileAlbums, folds its
 * tracks into the full track list and redraws the profile. On failure it clears the busy state and
 * shows the error.
 */
package ru.ralmeno.app

internal suspend fun MainActivity.deleteAlbumConfirm(
    album: ApiClient.Album,
    dismiss: () -> Unit,
    setBusy: (Boolean) -> Unit
) {
        val deleteResult = ApiClient.deleteMyAlbum(album.id)
        if (deleteResult.ok) {
            PageMemoryCache.clear()
            profileAlbums = profileAlbums.filterNot { it.id == album.id }
            // Only while the album section is open are its profileTracks merged ahead of
            // profileAllTracks, keeping the first copy of each id. profileTracks then takes that
            // merged list.
            val albumTracks = if (activeSection == "profile_album") profileTracks else emptyList()
            profileAllTracks = (albumTracks + profileAllTracks).distinctBy { it.id }
            profileTracks = if (activeSection == "profile_album") profileAllTracks else profileTracks
            activeProfileAlbum = null
            showUiMessage("Альбом удалён")
            dismiss()
            val user = profileUser
            if (user != null) {
                activeSection = "profile"
                renderMyPage(user, profileAlbums)
                refreshTabs()
                refreshGenreFilterButton()
                updateNowPlayingBubble()
            } else {
                openMyPage()
            }
        } else {
            setBusy(false)
            showUiMessage(albumManageErrorMessage(deleteResult.error, false))
        }
}
