package ru.ralmeno.app

class ApiClient {

    /**
     * Every field but ok has a default, so a failure result can be built from ok and error alone.
     */
    data class AlbumActionResult(
        val ok: Boolean,
        val album: Album? = null,
        val error: String = ""
    )

    data class AlbumPageResult(
        val ok: Boolean,
        val user: AuthUser? = null,
        val album: Album? = null,
        val tracks: List<Track> = emptyList(),
        val error: String = "",
        val pageVersion: String = ""
    )

    /**
     * Versions default to 0 and strings to empty, so an ok=false result carries no usable update
     * data.
     */
    data class AppUpdateInfo(
        val ok: Boolean,
        val latestVersionCode: Int = 0,
        val latestVersionName: String = "",
        val minSupportedVersionCode: Int = 0,
        val forceUpdate: Boolean = false,
        val apkUrl: String = "",
        val message: String = "",
        val requiredMessage: String = "",
        val error: String = ""
    )

    data class ArtistProfile(
        val artistProfileId: Long,
        val displayName: String,
        val avatarUrl: String = "",
        val tracksCount: Int = 0,
        val albumsCount: Int = 0
    )

    /**
     * The list and the single artist default to empty and null independently.
     */
    data class ArtistProfilesResult(
        val ok: Boolean,
        val artists: List<ArtistProfile> = emptyList(),
        val artist: ArtistProfile? = null,
        val error: String = ""
    )

}
