/*
 * Re-checks a profile page that was shown from cache against the server's page version; only when
 * the version changed does it fetch the page, store it in PageMemoryCache and apply it to the
 * screen.
 */
package ru.ralmeno.app

suspend fun MainActivity.validateCachedProfilePage(
    userId: Long,
    artistProfileId: Long,
    navGeneration: Int,
    fallbackUser: ApiClient.AuthUser,
    cachedVersion: String,
    key: String,
    artistAvatarCache: Boolean
) {
    val version = if (userId > 0L) {
        ApiClient.loadArtistPageVersion(userId, artistProfileId)
    } else {
        ApiClient.loadMyPageVersion()
    }
    // These checks repeat after each suspending request, because the user may have left the
    // profile, opened an album or switched profiles meanwhile; a stale result is dropped silently.
    if (!isNavigationCurrent(navGeneration) || activeSection != "profile" || activeProfileAlbum != null) {
        return
    }
    if (userId > 0L && (profileUser?.id != userId || activeProfileArtistProfileId != artistProfileId)) {
        return
    }
    if (userId <= 0L && profileUser?.id != fallbackUser.id) {
        return
    }
    if (!version.ok || version.pageVersion.isBlank()) {
        return
    }
    // A blank cachedVersion never matches, so in that case the page is always fetched again.
    if (cachedVersion.isNotBlank() && version.pageVersion == cachedVersion) {
        return
    }
    val page = if (userId <= 0L) ApiClient.loadMyPage() else ApiClient.loadArtistPage(userId, artistProfileId)
    if (!isNavigationCurrent(navGeneration) || activeSection != "profile" || activeProfileAlbum != null) {
        return
    }
    if (userId > 0L && (profileUser?.id != userId || activeProfileArtistProfileId != artistProfileId)) {
        return
    }
    if (userId <= 0L && profileUser?.id != fallbackUser.id) {
        return
    }
    if (!page.ok) {
        return
    }
    PageMemoryCache.putMyPage(key, page)
    applyMyPageResult(page, fallbackUser, artistAvatarCache)
}
