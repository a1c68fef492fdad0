/*
 * Toggles a track's favorite state on the server, re-enables the row's favorite control and
 * reports the outcome; on success it invalidates favorite-related cached pages, updates every
 * favorite display and, in the favorites section, drops an unfavorited row.
 */
package ru.ralmeno.app

import android.os.Build

class ToggleFavoriteAction(
    private val trackId: Long,
    private val activity: MainActivity
) {
    suspend fun perform() {
        val result = ApiClient.toggleFavorite(trackId)
        // Busy state is cleared before the result is checked, so the control is usable again even
        // after a failure.
        activity.favoriteBusyTrackId = null
        activity.rowRefs[trackId]?.favorite?.isEnabled = true
        activity.syncFullFavoriteActions()
        if (!result.ok) {
            if (result.error == "auth_required") {
                activity.showUiMessage("Войдите, чтобы добавить в избранное")
                activity.refreshAuthState()
                activity.showLoginDialog()
            } else {
                activity.showUiMessage(if (result.error == "track_not_found") "Трек не найден" else "Не удалось обновить избранное")
            }
            return
        }
        PageMemoryCache.invalidateFavoritesRelated()
        activity.showUiMessage(if (result.isFavorite) "Добавлено в избранное" else "Удалено из избранного")
        activity.applyFavoriteResultEverywhere(trackId, result.isFavorite, result.favoritesCount)
        activity.refreshFavoriteSurface(trackId)
        activity.fullFavoritePulse.clickPulse()
        // Unfavoriting while the favorites section is shown removes the row in place instead of
        // reloading the section.
        if (activity.activeSection == "favorites" && !result.isFavorite) {
            val ref = activity.rowRefs.remove(trackId)
            if (ref != null) {
                ref.equalizer.setRunning(false, true)
                // suppressLayout is only called on API 29+, and the finally block resumes layout
                // even if removeView throws.
                if (Build.VERSION.SDK_INT >= 29) {
                    activity.list.suppressLayout(true)
                }
                try {
                    activity.list.removeView(ref.card)
                } finally {
                    if (Build.VERSION.SDK_INT >= 29) {
                        activity.list.suppressLayout(false)
                    }
                }
            }
            activity.invalidateTrackStateRenderCache()
            if (activity.tracks.isEmpty()) {
                activity.renderTracks()
            } else {
                activity.updateTrackStates()
            }
        }
    }
}
