/*
 * Compares the server's version of a tracks page with the cached one and calls loadNextPage(true,
 * ...) only when neither the given version nor the stored version matches.
 */
package ru.ralmeno.app

suspend fun MainActivity.validateCachedTracksPage(
    section: String,
    limit: Int,
    offset: Int,
    genres: List<String>,
    navGeneration: Int,
    cachedVersion: String,
    key: String
) {
    val version = ApiClient.loadTracksVersion(section, limit, offset, genres)
    // Genres are compared by joining with "|", so the same genres in a different order count as a
    // change.
    if (!isNavigationCurrent(navGeneration) || activeSection != section || activeRequestGenres().joinToString("|") != genres.joinToString("|")) {
        return
    }
    if (!version.ok || version.pageVersion.isBlank()) {
        return
    }
    if (cachedVersion.isNotBlank() && version.pageVersion == cachedVersion) {
        return
    }
    val cached = PageMemoryCache.getTracks(key)
    val cachedPageVersion = cached?.page?.pageVersion
    if (cachedPageVersion == version.pageVersion) {
        return
    }
    loadNextPage(true, navGeneration)
}
