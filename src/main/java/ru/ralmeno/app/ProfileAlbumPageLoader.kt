/*
 * Loads an album page for the profile album section and hands it to MainActivity, dropping the
 * result if navigation, section or album id changed during the request. Successful responses are
 * cached in PageMemoryCache under cacheKey and applied with currentUser. An expired session clears
 * authUser, refreshes the account button and tabs, and prompts for login. Other errors replace the
 * track rows with a red message. Loading indicators are reset in finally, only for the
 * still-current page.
 */
package ru.ralmeno.app

import android.graphics.Color
import android.view.View
import android.widget.TextView

internal class ProfileAlbumPageLoader(
    private val album: ApiClient.Album,
    private val mainActivity: MainActivity,
    private val navGeneration: Int,
    private val cacheKey: String,
    private val currentUser: ApiClient.AuthUser?,
) {
    suspend operator fun invoke() {
        try {
            val response = ApiClient.loadMyAlbum(album.id)
            // Checking after loadMyAlbum returns stops a slow response from drawing over a page
            // the user has already left.
            if (!mainActivity.isNavigationCurrent(navGeneration) || mainActivity.activeSection != "profile_album" || mainActivity.activeProfileAlbum?.id != album.id) {
                return
            }
            if (!response.ok) {
                if (response.error == "auth_required") {
                    mainActivity.authUser = null
                    mainActivity.updateAccountButton()
                    mainActivity.refreshTabs()
                    mainActivity.showLoginDialog()
                } else {
                    // The error text becomes the exception message, and the catch below turns it
                    // into the visible error row.
                    throw IllegalStateException(response.error)
                }
                return
            }
            PageMemoryCache.putAlbum(cacheKey, response)
            mainActivity.applyAlbumPageResult(
                response = response,
                currentUser = currentUser,
                fallbackAlbum = album,
            )
        } catch (exc: Throwable) {
            // The rows are cleared first, so the message replaces any partly shown or stale
            // content.
            if (mainActivity.isNavigationCurrent(navGeneration) && mainActivity.activeSection == "profile_album" && mainActivity.activeProfileAlbum?.id == album.id) {
                mainActivity.clearTrackRows()
                mainActivity.list.addView(TextView(mainActivity).apply {
                    text = "Не удалось открыть альбом"
                    setTextColor(Color.rgb(255, 92, 128))
                    setPadding(0, mainActivity.dp(18), 0, mainActivity.dp(18))
                })
            }
        } finally {
            // A stale loader leaves the flags alone, because a newer load may still own them.
            if (mainActivity.isNavigationCurrent(navGeneration) && mainActivity.activeSection == "profile_album" && mainActivity.activeProfileAlbum?.id == album.id) {
                mainActivity.loadingBar.visibility = View.GONE
                mainActivity.isLoadingTracks = false
                mainActivity.loadingSection = null
            }
        }
    }
}
