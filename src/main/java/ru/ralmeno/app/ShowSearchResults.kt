/*
 * Runs a search for the query and renders the matching artists and tracks, provided the search
 * section and the same query are still current after the call returns. Errors show a message in
 * the track list, and the loading bar is hidden only while this search is current.
 */
package ru.ralmeno.app

import android.graphics.Color
import android.view.View
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun MainActivity.showSearchResults(
    clean: String,
    navGeneration: Int,
) {
    try {
        val result = ApiClient.search(clean)
        if (!isNavigationCurrent(navGeneration) || activeSection != "search" || searchQuery != clean) return
        // The error code becomes the exception message, which the catch block compares with
        // too_short.
        if (!result.ok) throw IllegalStateException(result.error)
        searchArtists = result.artists; tracks = result.tracks; renderSearchResults()
    } catch (error: Throwable) {
        if (error is CancellationException) throw error
        if (isNavigationCurrent(navGeneration) && activeSection == "search" && searchQuery == clean) {
            clearTrackRows()
            showTrackListMessage(
                if (error.message == "too_short") "Введите минимум 2 символа" else "Не удалось выполнить поиск",
                if (error.message == "too_short") textMuted else Color.rgb(255, 92, 128)
            )
        }
    } finally {
        if (isNavigationCurrent(navGeneration) && activeSection == "search" && searchQuery == clean) loadingBar.visibility = View.GONE
    }
}
