/*
 * Loads an artist page and applies it only if the same profile and artist view is still shown for
 * the same navigation generation. On success the page is cached and rendered. An auth failure
 * clears the user and opens the login dialog. Other failures, thrown or returned, show an error
 * row. The loading bar is hidden after either outcome, again only while that view is current.
 */
package ru.ralmeno.app

import android.graphics.Color
import android.view.View
import android.widget.TextView
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun MainActivity.openArtistPageLoad(
    safeUserId: Long,
    safeArtistProfileId: Long,
    navGeneration: Int,
    cacheKey: String,
    profileFallback: ApiClient.AuthUser
) {
    var failed = false
    try {
        val page = ApiClient.loadArtistPage(safeUserId, safeArtistProfileId)
        if (isNavigationCurrent(navGeneration) && activeSection == "profile" && profileUser?.id == safeUserId && activeProfileArtistProfileId == safeArtistProfileId) {
            if (!page.ok) {
                if (page.error == "auth_required") {
                    authUser = null
                    updateAccountButton()
                    refreshTabs()
                    showLoginDialog()
                } else {
                    // Sends the returned error down the same failure path as a thrown exception.
                    throw IllegalStateException(page.error)
                }
            } else {
                PageMemoryCache.putMyPage(cacheKey, page)
                applyMyPageResult(page, profileFallback, true)
            }
        }
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        failed = true
    }

    if (!failed) {
        hideArtistPageLoadingBar(safeUserId, safeArtistProfileId, navGeneration)
        return
    }

    try {
        // The error row is added only if the view still matches, since navigation may have changed
        // during the request.
        if (!isNavigationCurrent(navGeneration) || activeSection != "profile" || profileUser?.id != safeUserId || activeProfileArtistProfileId != safeArtistProfileId) return
        clearTrackRows()
        list.addView(TextView(this@openArtistPageLoad).apply {
            text = "Не удалось загрузить страницу"
            setTextColor(Color.rgb(255, 92, 128))
            setPadding(0, dp(18), 0, dp(18))
        })
    } finally {
        hideArtistPageLoadingBar(safeUserId, safeArtistProfileId, navGeneration)
    }
}

/**
 * Checks the view again so a late result never hides the loading bar of another view.
 */
private fun MainActivity.hideArtistPageLoadingBar(safeUserId: Long, safeArtistProfileId: Long, navGeneration: Int) {
    if (isNavigationCurrent(navGeneration) && activeSection == "profile" && profileUser?.id == safeUserId && activeProfileArtistProfileId == safeArtistProfileId) {
        loadingBar.visibility = View.GONE
    }
}
