/*
 * Caches how many artist profiles another user has and redraws that user's profile page, but only
 * if it is still the page shown once the request returns.
 */
package ru.ralmeno.app

internal suspend fun MainActivity.refreshExtraArtistsCount(ownerId: Long) {
    val result = ApiClient.loadArtistProfilesForUser(ownerId)
    if (!result.ok || isOwnProfilePage() || activeSection != "profile") {
        return
    }

    if (activeProfileArtistProfileId > 0L) {
        return
    }

    val currentOwnerId = profileUser?.let { user -> currentProfileOwnerId(user) } ?: 0L
    if (currentOwnerId != ownerId) {
        return
    }

    cachedPublicExtraArtistsOwnerId = ownerId
    cachedPublicExtraArtistsCount = result.artists.size
    profileUser?.let { user ->
        renderMyPage(user, profileAlbums)
    }
}
