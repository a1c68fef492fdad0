/*
 * Fetches the given owner's artist profiles and returns the API result unchanged.
 */
package ru.ralmeno.app

internal suspend fun MainActivity.loadExtraArtistProfiles(ownerId: Long): ApiClient.ArtistProfilesResult {
    return ApiClient.loadArtistProfilesForUser(ownerId)
}
