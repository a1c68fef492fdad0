/*
 * Sends album edits through ApiClient.editMyAlbum. On success it keeps the server's album, or a
 * local copy with the new title and visibility if none came back. It swaps that album into
 * profileAlbums and the open album, clears the cache, and redraws whichever profile section is
 * active. On failure it clears busy and shows the edit-specific error.
 */
package ru.ralmeno.app

import android.net.Uri

internal suspend fun MainActivity.editAlbumSheetSave(
    album: ApiClient.Album,
    title: String,
    isPublic: Boolean,
    coverUri: Uri?,
    dismiss: () -> Unit,
    setBusy: (Boolean) -> Unit
) {
    val result = ApiClient.editMyAlbum(this, album.id, title, isPublic, coverUri)
    if (result.ok) {
        val saved = result.album ?: album.copy(title = title, isPublic = isPublic)
        PageMemoryCache.clear()
        activeProfileAlbum = saved
        profileAlbums = profileAlbums.map { if (it.id == saved.id) saved else it }
        showUiMessage("Альбом сохранён")
        dismiss()
        val currentProfileUser = profileUser
        if (activeSection == "profile_album" && currentProfileUser != null) {
            renderMyAlbum(user = currentProfileUser, album = saved)
        } else if (activeSection == "profile" && currentProfileUser != null) {
            renderMyPage(user = currentProfileUser, albums = profileAlbums)
        }
    } else {
        setBusy(false)
        showUiMessage(albumManageErrorMessage(result.error, edit = true))
    }
}
