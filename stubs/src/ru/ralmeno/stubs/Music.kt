// A replacement of the app's backend for local runs and tests (stubs/): the music state (artist
// profiles, tracks, albums, favorites, hidden tracks, playlists, the contest and its votes) and the
// JSON shapes the app's parsers read. The routes that change it are in MusicApi.kt.
package ru.ralmeno.stubs

class ArtistProfile(val id: Long, val userId: Long, var name: String) {
    var avatar = ""
}

class Track(val id: Long, val userId: Long, val audio: String, val durationSec: Int, val contestId: Long = 0) {
    /** The number in the share link (media.php?type=track&n=…, track.php?n=…). */
    val publicNumber = id
    var profileId = 0L
    var albumId = 0L
    var title = ""
    var genre = ""
    var coauthor = ""
    var lyrics = ""
    var isPublic = true
    var cover = ""
    var plays = 0
    val createdAt = System.currentTimeMillis()
}

class Album(val id: Long, val userId: Long, var profileId: Long, var title: String, var isPublic: Boolean) {
    var cover = ""
}

class Playlist(val id: Long, val userId: Long, var title: String) {
    val trackIds = ArrayList<Long>()
}

/** A contest: tracks come in while [acceptingTracks]; votes (ranks 1..[maxRanks]) while [votingEnabled]. */
class Contest(val id: Long, val title: String, val rules: String, val maxRanks: Int) {
    var acceptingTracks = true
    var votingEnabled = true
    var finished = false
}

class Vote(val voterId: Long, val trackId: Long, val rank: Int)

class Music(val accounts: Accounts, val files: Files) {
    val genres = ArrayList<String>()
    val profiles = LinkedHashMap<Long, ArtistProfile>()
    val tracks = LinkedHashMap<Long, Track>()
    val albums = LinkedHashMap<Long, Album>()
    val playlists = LinkedHashMap<Long, Playlist>()
    /** (user id, track id), oldest first. */
    val favorites = LinkedHashSet<Pair<Long, Long>>()
    val hidden = LinkedHashSet<Pair<Long, Long>>()
    var contest: Contest? = null
    val votes = ArrayList<Vote>()
    /** (user id, track id) → stars 1..5. */
    val ratings = HashMap<Pair<Long, Long>, Int>()
    var about: Map<String, Any?> = emptyMap()
    var appUpdate: Map<String, Any?> = emptyMap()
    var lyricsRightsNotice = ""
    private val sequences = HashMap<String, Long>()

    fun nextId(kind: String): Long = sequences.merge(kind, 1L, Long::plus)!!

    fun user(id: Long): User = accounts.users[id] ?: throw ApiError("user_not_found", 404)

    fun artistName(userId: Long, profileId: Long): String =
        profiles[profileId]?.name ?: accounts.users[userId]?.displayName.orEmpty()

    fun artistAvatar(userId: Long, profileId: Long): String =
        profiles[profileId]?.avatar ?: accounts.users[userId]?.avatar.orEmpty()

    /** Feed, page and search tracks: not contest entries; private ones only to their owner. */
    fun visible(t: Track, viewer: User?): Boolean = t.contestId == 0L && (t.isPublic || t.userId == viewer?.id)

    /** A track the viewer may play, favorite or read: a visible one or a contest entry. */
    fun track(id: Long, viewer: User?): Track =
        tracks[id]?.takeIf { visible(it, viewer) || it.contestId != 0L } ?: throw ApiError("track_not_found", 404)

    fun ownTrack(id: Long, user: User): Track {
        val t = tracks[id] ?: throw ApiError("track_not_found", 404)
        if (t.userId != user.id) throw ApiError("forbidden", 403)
        return t
    }

    fun ownAlbum(id: Long, user: User): Album =
        albums[id]?.takeIf { it.userId == user.id } ?: throw ApiError("album_not_found", 404)

    fun ownPlaylist(id: Long, user: User): Playlist =
        playlists[id]?.takeIf { it.userId == user.id } ?: throw ApiError("playlist_not_found", 404)

    /** 0 (the user as artist) or one of the user's own profiles. */
    fun ownProfileId(id: Long, user: User): Long =
        if (id == 0L || profiles[id]?.userId == user.id) id else throw ApiError("bad_artist")

    fun favoritesCount(t: Track): Int = favorites.count { it.second == t.id }

    fun trackJson(t: Track, viewer: User?, call: Call): MutableMap<String, Any?> = linkedMapOf(
        "id" to t.id,
        "public_number" to t.publicNumber,
        "title" to t.title,
        "artist" to artistName(t.userId, t.profileId),
        "genre" to t.genre,
        "stream_url" to "${call.origin}/media.php?type=track&n=${t.publicNumber}",
        "cover_url" to call.url(t.cover),
        "cover_small_url" to call.url(t.cover),
        "cover_medium_url" to call.url(t.cover),
        "cover_big_url" to call.url(t.cover),
        "duration_sec" to t.durationSec,
        "is_favorite" to (viewer != null && (viewer.id to t.id) in favorites),
        "favorites_count" to favoritesCount(t),
        "artist_id" to t.userId,
        "artist_profile_id" to t.profileId,
        "artist_avatar_url" to call.url(artistAvatar(t.userId, t.profileId)),
        "album_id" to t.albumId,
        "coauthor_name" to t.coauthor,
        "is_public" to t.isPublic,
        "has_lyrics" to t.lyrics.isNotBlank(),
        "created_at" to displayTime(t.createdAt),
    )

    fun albumJson(a: Album, viewer: User?, call: Call): Map<String, Any?> = linkedMapOf(
        "id" to a.id,
        "title" to a.title,
        "cover_url" to call.url(a.cover),
        "tracks_count" to tracks.values.count { it.albumId == a.id && visible(it, viewer) },
        "is_public" to a.isPublic,
        "artist_profile_id" to a.profileId,
    )

    fun profileJson(p: ArtistProfile, viewer: User?, call: Call): Map<String, Any?> = linkedMapOf(
        "artist_profile_id" to p.id,
        "display_name" to p.name,
        "avatar_url" to call.url(p.avatar),
        "tracks_count" to tracks.values.count { it.profileId == p.id && visible(it, viewer) },
        "albums_count" to albums.values.count { it.profileId == p.id && (it.isPublic || it.userId == viewer?.id) },
    )

    fun playlistJson(p: Playlist, call: Call): Map<String, Any?> = linkedMapOf(
        "id" to p.id,
        "title" to p.title,
        "tracks_count" to p.trackIds.count { it in tracks },
        "cover_url" to call.url(p.trackIds.mapNotNull { tracks[it]?.cover }.firstOrNull { it.isNotEmpty() }.orEmpty()),
    )

    /** The "user" of an artist page: the owner, named and pictured as the profile when there is one. */
    fun pageUserJson(owner: User, profileId: Long, call: Call): Map<String, Any?> =
        accounts.json(owner, call) + mapOf(
            "display_name" to artistName(owner.id, profileId),
            "avatar_url" to call.url(artistAvatar(owner.id, profileId)),
            "artist_profile_id" to profileId,
        )

    /** Artists with public tracks (users as themselves, and their profiles), most tracks first. */
    fun authors(call: Call): List<Map<String, Any?>> =
        tracks.values.filter { visible(it, null) }.groupBy { it.userId to it.profileId }
            .filter { (key, _) -> key.first in accounts.users }
            .map { (key, list) ->
                linkedMapOf(
                    "id" to key.first,
                    "artist_profile_id" to key.second,
                    "display_name" to artistName(key.first, key.second),
                    "avatar_url" to call.url(artistAvatar(key.first, key.second)),
                    "tracks_count" to list.size,
                )
            }
            .sortedWith(compareByDescending<Map<String, Any?>> { it["tracks_count"] as Int }.thenBy { it["display_name"] as String })

    fun deleteTrack(t: Track) {
        tracks.remove(t.id)
        favorites.removeIf { it.second == t.id }
        hidden.removeIf { it.second == t.id }
        playlists.values.forEach { it.trackIds.remove(t.id) }
        votes.removeIf { it.trackId == t.id }
        ratings.keys.removeIf { it.second == t.id }
        files.remove(t.audio)
        files.remove(t.cover)
    }

    fun activeContest(): Contest = contest ?: throw ApiError("no_active_contest", 404)

    /** The contest page as [viewer] sees it; results (points, votes, places) once it is finished. */
    fun contestJson(viewer: User?, call: Call): Map<String, Any?> {
        val c = activeContest()
        val entries = tracks.values.filter { it.contestId == c.id }
        val points = entries.associate { t ->
            t.id to votes.filter { it.trackId == t.id }.sumOf { c.maxRanks + 1 - it.rank }
        }
        val counts = entries.associate { t -> t.id to votes.count { it.trackId == t.id } }
        val places = entries.sortedWith(compareByDescending<Track> { points[it.id] }.thenByDescending { counts[it.id] }.thenBy { it.id })
            .mapIndexed { i, t -> t.id to i + 1 }.toMap()
        val items = entries.map { t ->
            trackJson(t, viewer, call) + linkedMapOf(
                "authors" to artistName(t.userId, 0),
                "is_own" to (t.userId == viewer?.id),
                "vote_rank" to (votes.firstOrNull { it.voterId == viewer?.id && it.trackId == t.id }?.rank ?: 0),
                "personal_rating" to (viewer?.let { ratings[it.id to t.id] } ?: 0),
                "result_place" to (if (c.finished) places[t.id] else 0),
                "result_points" to (if (c.finished) points[t.id] else 0),
                "result_votes" to (if (c.finished) counts[t.id] else 0),
            )
        }
        val breakdown = votes.filter { tracks[it.trackId]?.contestId == c.id }.groupBy { it.voterId }.map { (voterId, list) ->
            linkedMapOf(
                "voter_id" to voterId,
                "voter_name" to accounts.users[voterId]?.displayName.orEmpty(),
                "items" to list.sortedBy { it.rank }.map { v ->
                    val t = tracks.getValue(v.trackId)
                    linkedMapOf(
                        "vote_rank" to v.rank,
                        "track_id" to t.id,
                        "public_number" to t.publicNumber,
                        "track_title" to t.title,
                        "track_authors" to artistName(t.userId, 0),
                    )
                },
            )
        }
        return linkedMapOf(
            "contest_id" to c.id,
            "title" to c.title,
            "rules" to c.rules,
            "status" to when {
                c.finished -> "finished"
                c.votingEnabled -> "voting_open"
                else -> "voting_closed"
            },
            "voting_enabled" to (c.votingEnabled && !c.finished),
            "contest_finished" to c.finished,
            "is_authenticated" to (viewer != null),
            "is_participant" to entries.any { it.userId == viewer?.id },
            "votes_count" to votes.count { it.voterId == viewer?.id && tracks[it.trackId]?.contestId == c.id },
            "max_ranks" to c.maxRanks,
            "items" to items,
            "vote_breakdown" to breakdown,
        )
    }
}
