/*
 * Loads the artist page for the given artist profile id.
 */
package ru.ralmeno.app

internal suspend fun resolveArtistAvatarArtistPage(
    artistProfileId: Long
): ApiClient.MyPageResult {
    return ApiClient.loadArtistPage(
        artistProfileId
    )
}
