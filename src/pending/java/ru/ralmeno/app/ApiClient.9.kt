package ru.ralmeno.app

class ApiClient {
    data class SearchArtist(
        val id: Long,
        val artistProfileId: Long,
        val displayName: String,
        val avatarUrl: String,
        val tracksCount: Int,
    )

    /**
     * A failure can be built from ok and error alone; the lists then default to empty, never null.
     */
    data class SearchResult(
        val ok: Boolean,
        val query: String = "",
        val artists: List<SearchArtist> = emptyList(),
        val tracks: List<Track> = emptyList(),
        val error: String = "",
    )

    data class PlaylistsResult(
        val ok: Boolean,
        val items: List<Playlist> = emptyList(),
        val error: String = "",
    )

    data class PlaylistTracksResult(
        val ok: Boolean,
        val playlist: Playlist? = null,
        val tracks: List<Track> = emptyList(),
        val error: String = "",
    )

    data class PlaylistActionResult(
        val ok: Boolean,
        val playlist: Playlist? = null,
        val alreadyExists: Boolean = false,
        val error: String = "",
    )

    /**
     * Every field but ok has a default, so a result built from ok alone still carries a
     * placeholder title, artist and stream URL, with startedAt at 0.
     */
    data class RadioNowPlaying(
        val ok: Boolean,
        val title: String = "RADIO SAMPLE",
        val artist: String = "SAMPLE MEDIA",
        val coverUrl: String = "",
        val streamUrl: String = "https://stream.radio.example/",
        val startedAt: Long = 0,
        val error: String = "",
    )

    private class ResponseTooLargeException : Exception()
}
