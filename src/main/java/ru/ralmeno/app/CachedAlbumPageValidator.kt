/*
 * Asks the server for the album's page version and, when it differs from the cached one, refetches
 * the page, caches it under key and applies it to the activity.
 */
package ru.ralmeno.app

class CachedAlbumPageValidator(
    private val albumId: Long,
    private val activity: MainActivity,
    private val navGeneration: Int,
    private val cachedVersion: String,
    private val key: String,
    private val fallbackUser: ApiClient.AuthUser,
    private val fallbackAlbum: ApiClient.Album
) {
    // Reloads the album page only when the server version differs from the cached one
    suspend fun perform() {
        val version = ApiClient.loadMyAlbumVersion(albumId)
        // A blank cached version always counts as stale, while a failed or blank server version
        // skips the reload.
        if (activity.isNavigationCurrent(navGeneration) && activity.activeSection == "profile_album" && activity.activeProfileAlbum?.id == albumId && version.ok && version.pageVersion.isNotBlank() && (cachedVersion.isBlank() || version.pageVersion != cachedVersion)) {
            val page = ApiClient.loadMyAlbum(albumId)
            // Navigation is checked again after the second request because the user may have left
            // this album meanwhile.
            if (activity.isNavigationCurrent(navGeneration) && activity.activeSection == "profile_album" && activity.activeProfileAlbum?.id == albumId && page.ok) {
                PageMemoryCache.putAlbum(key, page)
                activity.applyAlbumPageResult(page, fallbackUser, fallbackAlbum)
            }
        }
    }
}
