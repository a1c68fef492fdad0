package ru.ralmeno.app

object ApiClient {
    data class Playlist(
        val id: Long,
        val title: String,
        val tracksCount: Int,
        val coverUrl: String = ""
    )

    /**
     * Every field but ok has a default, so a failed load can be built from ok and error alone,
     * with user null and both lists empty.
     */
    data class MyPageResult(
        val ok: Boolean,
        val user: AuthUser? = null,
        val albums: List<Album> = emptyList(),
        val tracks: List<Track> = emptyList(),
        val error: String = "",
        val pageVersion: String = ""
    )

    data class PageVersionResult(
        val ok: Boolean,
        val pageVersion: String = "",
        val error: String = ""
    )

    /**
     * isFavorite and favoritesCount have no defaults, so even a failed result must supply both
     * values.
     */
    data class FavoriteResult(
        val ok: Boolean,
        val isFavorite: Boolean,
        val favoritesCount: Int,
        val error: String = ""
    )

    data class GenresResult(
        val ok: Boolean,
        val genres: List<String> = emptyList(),
        val error: String = ""
    )

    data class HiddenTrackResult(
        val ok: Boolean,
        val trackId: Long = 0L,
        val hidden: Boolean = false,
        val error: String = ""
    )

    data class MoveTrackAlbumResult(
        val ok: Boolean,
        val trackId: Long = 0L,
        val albumId: Long = 0L,
        val error: String = ""
    )

}
