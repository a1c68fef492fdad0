package ru.ralmeno.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The public suspend calls switch to Dispatchers.IO themselves, so callers may invoke them from
 * the main thread.
 */
object ApiClient {
    data class Album(
        val id: Long,
        val title: String,
        val coverUrl: String,
        val tracksCount: Int,
        val isPublic: Boolean = true
    )

    data class AboutInfoResult(
        val ok: Boolean,
        val enabled: Boolean = false,
        val title: String = "О нас",
        val aboutText: String = "",
        val legalText: String = "",
        val updatedAt: String = "",
        val error: String = ""
    )

    data class AccountActionResult(
        val ok: Boolean,
        val user: AuthUser? = null,
        val error: String = ""
    )

    suspend fun loadTracks(
        section: String = "new",
        limit: Int = 30,
        offset: Int = 0,
        genres: List<String> = emptyList()
    ): TracksPage = withContext(Dispatchers.IO) {
        loadTracksPage(limit, offset, genres, section)
    }

    suspend fun loadTracksVersion(
        section: String = "new",
        limit: Int = 30,
        offset: Int = 0,
        genres: List<String> = emptyList()
    ): PageVersionResult = withContext(Dispatchers.IO) {
        loadTracksVersionPage(limit, offset, genres, section)
    }

    suspend fun loadArtistPageVersion(
        userId: Long,
        artistProfileId: Long = 0L
    ): PageVersionResult = withContext(Dispatchers.IO) {
        loadArtistPageVersionPage(userId, artistProfileId)
    }

    /**
     * Passes zero for both ids rather than a real user id.
     */
    suspend fun loadMyPageVersion(): PageVersionResult = loadArtistPageVersion(0L, 0L)

    suspend fun loadMyAlbumVersion(albumId: Long): PageVersionResult = withContext(Dispatchers.IO) {
        loadMyAlbumVersionPage(albumId)
    }

    suspend fun toggleFavorite(trackId: Long): FavoriteResult = withContext(Dispatchers.IO) {
        toggleFavoriteTrack(trackId)
    }

    suspend fun hideTrack(trackId: Long): HiddenTrackResult = withContext(Dispatchers.IO) {
        hideTrackById(trackId)
    }

    private fun parseContestTrack(o: JSONObject): ContestTrack? {
        // A contest entry is dropped whenever the base track fails to parse. The contest-specific
        // fields cannot rescue it.
        val t = parseTrack(o) ?: return null
        return ContestTrack(
            track = t,
            publicNumber = o.optInt("public_number", 0),
            authors = o.optString("authors", t.artist),
            isOwn = o.optBoolean("is_own", false),
            voteRank = o.optInt("vote_rank", 0),
            personalRating = o.optInt("personal_rating", 0),
            createdAt = o.optString("created_at", ""),
            resultPlace = o.optInt("result_place", 0),
            resultPoints = o.optInt("result_points", 0),
            resultVotes = o.optInt("result_votes", 0)
        )
    }

    private fun parseContestVoteBreakdownUser(o: JSONObject): ContestVoteBreakdownUser? {
        val voterId = o.optLong("voter_id", 0L)
        // Trimmed first, so a whitespace-only name counts as blank in the check below.
        val voterName = o.optString("voter_name", "").trim()
        // A voter is dropped only when both the id is missing or non-positive and the trimmed name
        // is blank. A row with just a name, or just an id, is kept.
        if (voterId <= 0L && voterName.isBlank()) return null
        val items = mutableListOf<ContestVoteBreakdownItem>()
        val a = o.optJSONArray("items")
        if (a != null) for (i in 0 until a.length()) {
            // Entries that are not JSON objects are skipped, so the item list can be shorter than
            // the JSON array or empty.
            val x = a.optJSONObject(i) ?: continue
            items.add(
                ContestVoteBreakdownItem(
                    x.optInt("vote_rank", 0),
                    x.optLong("track_id", 0L),
                    x.optInt("public_number", 0),
                    x.optString("track_title", ""),
                    x.optString("track_authors", "")
                )
            )
        }
        return ContestVoteBreakdownUser(voterId = voterId, voterName = voterName, items = items)
    }

    suspend fun checkAppUpdate(): AppUpdateInfo = withContext(Dispatchers.IO) {
        checkAppUpdateInfo()
    }

    suspend fun loadContest(): ContestPageResult = withContext(Dispatchers.IO) {
        loadContestPage()
    }

    suspend fun contestVote(trackId: Long, rank: Int, remove: Boolean = false): ContestVoteResult = withContext(Dispatchers.IO) {
        // The callee takes the remove flag first, unlike this signature, so keep the argument
        // order when editing.
        contestVoteTrack(remove, trackId, rank)
    }

    suspend fun setContestTrackRating(trackId: Long, rating: Int): Boolean = withContext(Dispatchers.IO) {
        setContestRating(trackId, rating)
    }

    private fun parsePlaylist(o: JSONObject): Playlist? {
        val id = o.optLong("id", 0)
        // A missing or non-numeric id defaults to 0 and is rejected here, along with negative ids.
        if (id <= 0) return null
        return Playlist(
            id = id,
            title = o.optString("title", "Плейлист"),
            tracksCount = o.optInt("tracks_count", 0),
            coverUrl = absoluteUrl(o.optString("cover_url", ""))
        )
    }

    suspend fun loadPlaylists(): PlaylistsResult = withContext(Dispatchers.IO) {
        loadPlaylistsPage()
    }

    suspend fun loadPlaylistTracks(playlistId: Long): PlaylistTracksResult = withContext(Dispatchers.IO) {
        loadPlaylistTracksPage(playlistId)
    }

    suspend fun createPlaylist(title: String): PlaylistActionResult = withContext(Dispatchers.IO) {
        createPlaylistAction(title)
    }

    /**
     * The body is built on the caller's thread; only the network post moves to the IO dispatcher.
     */
    private suspend fun playlistPostAction(body: JSONObject): PlaylistActionResult = withContext(Dispatchers.IO) {
        postPlaylistAction(body)
    }

    suspend fun addTrackToPlaylist(playlistId: Long, trackId: Long): PlaylistActionResult {
        val body = JSONObject().apply {
            put("action", "add_track")
            put("playlist_id", playlistId)
            put("track_id", trackId)
        }
        return playlistPostAction(body)
    }

    suspend fun renamePlaylist(playlistId: Long, title: String): PlaylistActionResult {
        val body = JSONObject().apply {
            put("action", "rename")
            put("playlist_id", playlistId)
            put("title", title.trim())
        }
        return playlistPostAction(body)
    }

    suspend fun deletePlaylist(playlistId: Long): PlaylistActionResult {
        val body = JSONObject().apply {
            put("action", "delete")
            put("playlist_id", playlistId)
        }
        return playlistPostAction(body)
    }

    suspend fun removeTrackFromPlaylist(playlistId: Long, trackId: Long): PlaylistActionResult {
        val body = JSONObject().apply {
            put("action", "remove_track")
            put("playlist_id", playlistId)
            put("track_id", trackId)
        }
        return playlistPostAction(body)
    }
}
