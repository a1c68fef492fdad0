/*
 * Adds a track to a playlist through ApiClient and reports the outcome with a UI message. The
 * busy-track marker is cleared and favourite actions are resynced before the result is checked, so
 * this happens on failure too. On success the server's copy of the playlist replaces the cached
 * one in both the list and the active playlist.
 */
package ru.ralmeno.app

internal suspend fun MainActivity.addTrackToPlaylistSuspend(playlistId: Long, trackId: Long) {
    val result = ApiClient.addTrackToPlaylist(playlistId, trackId)
    // Cleared unconditionally, whichever track was marked, so a failed request never leaves the
    // busy state set.
    playlistBusyTrackId = null
    syncFullFavoriteActions()
    if (!result.ok) {
        // Besides its message, auth_required refreshes the auth state and opens the login dialog;
        // the cached playlists stay untouched.
        if (result.error == "auth_required") {
            showUiMessage("\u0412\u043e\u0439\u0434\u0438\u0442\u0435, \u0447\u0442\u043e\u0431\u044b \u0434\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0432 \u043f\u043b\u0435\u0439\u043b\u0438\u0441\u0442")
            refreshAuthState()
            showLoginDialog()
            return
        } else {
            // track_not_found gets its own message; every other error, including a null one, gets
            // the generic failure message.
            showUiMessage(
                when (result.error) {
                    "track_not_found" -> "\u0422\u0440\u0435\u043a \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d"
                    else -> "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0434\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0432 \u043f\u043b\u0435\u0439\u043b\u0438\u0441\u0442"
                },
            )
            return
        }
    }
    val updated = result.playlist
    // A success without a playlist skips the cache update but still shows a success message below.
    if (updated != null) {
        // Matches by id; if no cached entry has that id, the new list is equal to the old one.
        playlists = playlists.map { if (it.id == updated.id) updated else it }
        val active = activePlaylist
        if (active != null && active.id == updated.id) {
            activePlaylist = updated
        }
    }
    // alreadyExists only picks the message text; the cache update above runs either way.
    showUiMessage(
        if (result.alreadyExists) {
            "\u0422\u0440\u0435\u043a \u0443\u0436\u0435 \u0435\u0441\u0442\u044c \u0432 \u044d\u0442\u043e\u043c \u043f\u043b\u0435\u0439\u043b\u0438\u0441\u0442\u0435"
        } else {
            "\u0414\u043e\u0431\u0430\u0432\u043b\u0435\u043d\u043e \u0432 \u043f\u043b\u0435\u0439\u043b\u0438\u0441\u0442"
        },
    )
}
