/*
 * Updates the cached extra-artist count on success, then calls openMyPage regardless.
 */
package ru.ralmeno.app

internal suspend fun MainActivity.loadExtraArtistsAndOpenMyPage() {
    val result = ApiClient.loadArtistProfiles()
    if (result.ok) cachedExtraArtistsCount = result.artists.size
    openMyPage()
}
