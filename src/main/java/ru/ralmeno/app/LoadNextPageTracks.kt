/*
 * Fetches one page of tracks for a section and either appends it to the activity's list or
 * replaces that list. After the network call returns, the result is dropped if the navigation
 * generation, loading section, active section or genres key changed while it was in flight. An
 * auth_required reply clears the list and opens login. Other errors fall into the catch block. The
 * finally block resets the loading state only while this request is still the tracked one, so it
 * never hides the spinner of a newer load.
 */
package ru.ralmeno.app

import android.view.View
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun MainActivity.loadNextPageTracks(
    section: String,
    requestLimit: Int,
    requestOffset: Int,
    requestMoods: List<String>,
    requestNavigationGeneration: Int,
    requestKey: String,
    replace: Boolean,
    requestPopularTop: Boolean
) {
            try {
                val page = ApiClient.loadTracks(section, requestLimit, requestOffset, requestMoods)

                // This guards against stale results: another navigation or load started after this
                // request must win.
                if (!isNavigationCurrent(requestNavigationGeneration) || loadingSection != section || activeSection != section || loadingGenresKey != requestKey) return
                if (page.error == "auth_required") {
                    clearTrackRows()
                    tracks = emptyList()
                    hasMoreTracks = false
                    showUiMessage(if (section == "hidden") "Войдите, чтобы открыть скрытые треки" else "Войдите, чтобы открыть избранное")
                    refreshAuthState()
                    showLoginDialog()
                    return
                }
                // Rethrowing here sends the server error through the catch block below, which
                // shows it the same way as a network failure.
                if (page.error.isNotBlank()) throw IllegalStateException(page.error)

                if (replace) {
                    tracks = emptyList()
                    clearTrackRows()
                }
                if (page.items.isEmpty()) {
                    hasMoreTracks = false
                    if (tracks.isEmpty()) {
                        showTrackListMessage(
                            if (section == "hidden") "Скрытых треков пока нет" else "Треков пока нет"
                        )
                    }
                } else {
                    val oldTracks = tracks
                    val existingIds = oldTracks.map { it.id }.toHashSet()
                    // This skips ids already shown; with old ids {1, 2} and a page [2, 3], only 3
                    // is added.
                    val uniqueItems = page.items.filter { it.id !in existingIds }
                    tracks = oldTracks + uniqueItems
                    // The offset advances by the full page size, which is 2 in that example and
                    // not the unique count, so it stays aligned with the server.
                    nextOffset = requestOffset + page.items.size
                    // The popular top list is loaded as a single page and never paginates.
                    hasMoreTracks = if (requestPopularTop) false else page.hasMore

                    // Only the first page of a fresh load is cached, under the key for offset 0.
                    if (replace && requestOffset == 0) {
                        PageMemoryCache.putTracks(
                            currentTracksCacheKey(section, requestLimit, 0, requestMoods),
                            page
                        )
                    }
                    // New rows are placed starting at the old list size, which matches their
                    // indices in tracks.
                    appendTrackRowsChunked(uniqueItems, oldTracks.size)
                    preloadTrackCoversSoon(uniqueItems.take(pageSize))
                    appendControllerQueueIfNeeded(oldTracks, uniqueItems)
                }
            } catch (error: Throwable) {
                // Cancellation must propagate so the coroutine actually stops instead of showing
                // an error.
                if (error is CancellationException) throw error
                if (!isNavigationCurrent(requestNavigationGeneration) || loadingSection != section || activeSection != section || loadingGenresKey != requestKey) return
                // With nothing on screen, the full network-error state is shown; otherwise the
                // loaded list is kept and only a message appears.
                if (tracks.isEmpty()) {
                    clearTrackRows()
                    showTrackListNetworkState(error)
                } else {
                    showUiMessage("Не удалось догрузить треки. Текущий список сохранён")
                }
            } finally {
                if (isNavigationCurrent(requestNavigationGeneration) && loadingSection == section && loadingGenresKey == requestKey) {
                    loadingSection = null
                    isLoadingTracks = false
                    loadingBar.visibility = View.GONE
                }
            }
}
