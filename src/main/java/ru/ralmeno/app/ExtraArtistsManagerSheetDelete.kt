/*
 * Deletes an artist profile through the API and, when the screen is still alive, re-renders the
 * returned list.
 */
package ru.ralmeno.app

import android.app.Dialog

internal suspend fun deleteArtistProfileAndRender(
    artist: ApiClient.ArtistProfile,
    activity: MainActivity,
    dialog: Dialog,
    renderList: (List<ApiClient.ArtistProfile>) -> Unit,
    onChanged: () -> Unit
) {
    val result = ApiClient.deleteArtistProfile(artist.artistProfileId)
    // The activity or dialog may have gone while the delete was suspended, so the result is
    // dropped then and nothing is rendered.
    if (activity.isFinishing || activity.isDestroyed || !dialog.isShowing) return
    if (result.ok) {
        renderList(result.artists)
        onChanged()
    }
}
