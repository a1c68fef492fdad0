// A replacement of the app's backend for local runs and tests (stubs/): the music API (feeds,
// search, artists, albums, uploads, playlists, the contest) under /api/ on both site origins
// (media.example, alt.media.example), which share one state, and the track files at
// /media.php?type=track&n=N. Accounts are in Accounts.kt.
package ru.ralmeno.stubs

private const val MUSIC = "music"
private const val MAX_TRACK_BYTES = 50 * 1024 * 1024

fun musicApi(stubs: Stubs) {
    stubs.accounts.register(stubs.router, MUSIC)
    stubs.files.register(stubs.router, MUSIC, "files")
    stubs.music.register(stubs.router)
}

private fun Music.register(r: Router) {
    r.on(MUSIC, "/media.php") { call ->
        if (call.text("type") != "track") throw ApiError("file_not_found", 404)
        val t = tracks.values.firstOrNull { it.publicNumber == call.long("n") } ?: throw ApiError("track_not_found", 404)
        if (!call.header("Range").let { it.isNotEmpty() && !it.startsWith("bytes=0-") }) t.plays++
        file(files.get(t.audio)!!.bytes, "audio/mpeg")
    }

    // Feeds with paging, their versions, genres
    r.on(MUSIC, "/api/tracks.php") { call ->
        when (call.text("mode")) {
            "genres" -> ok("genres" to genres)
            "version" -> ok("page_version" to pageVersion(feed(call)))
            else -> feed(call).let { ok(it + ("page_version" to pageVersion(it))) }
        }
    }
    r.on(MUSIC, "/api/favorite_toggle.php") { call ->
        val user = accounts.require(call)
        val t = track(call.long("track_id"), user)
        val key = user.id to t.id
        if (!favorites.remove(key)) favorites += key
        ok("track_id" to t.id, "is_favorite" to (key in favorites), "favorites_count" to favoritesCount(t))
    }
    r.on(MUSIC, "/api/hidden_track_toggle.php") { call ->
        val user = accounts.require(call)
        val t = track(call.long("track_id"), user)
        val key = user.id to t.id
        val hide = when (call.text("action")) {
            "hide" -> true
            "unhide" -> false
            else -> key !in hidden
        }
        if (hide) hidden += key else hidden -= key
        ok("track_id" to t.id, "hidden" to hide)
    }

    // Artist pages, my page, album pages, and their versions
    r.on(MUSIC, "/api/my_page.php") { call ->
        val action = call.text("action")
        val page = when (action) {
            "", "version" -> artistPage(call)
            "album", "album_version" -> albumPage(call)
            else -> throw ApiError("bad_action")
        }
        if (action.endsWith("version")) ok("page_version" to pageVersion(page)) else ok(page + ("page_version" to pageVersion(page)))
    }

    // Search and authors
    r.on(MUSIC, "/api/search.php") { call ->
        val viewer = accounts.caller(call)
        val q = call.text("q").replace(Regex("\\s+"), " ")
        if (q.length !in 2..80) throw ApiError("bad_query")
        val found = tracks.values.filter { t ->
            visible(t, null) && listOf(t.title, artistName(t.userId, t.profileId), t.coauthor, t.genre).any { it.contains(q, ignoreCase = true) }
        }
        ok(
            "query" to q,
            "artists" to authors(call).filter { (it["display_name"] as String).contains(q, ignoreCase = true) },
            "tracks" to found.sortedByDescending { it.id }.take(50).map { trackJson(it, viewer, call) },
        )
    }
    r.on(MUSIC, "/api/authors.php") { call ->
        accounts.caller(call)
        ok("authors" to authors(call))
    }

    // Playlists
    r.on(MUSIC, "/api/playlists.php") { call ->
        val user = accounts.require(call)
        fun title() = call.text("title").also { if (it.length !in 1..80) throw ApiError("invalid_title") }
        fun playlist() = ownPlaylist(call.long(if (call.text("action") == "tracks") "id" else "playlist_id"), user)
        when (call.text("action")) {
            "list" -> ok("items" to playlists.values.filter { it.userId == user.id }.reversed().map { playlistJson(it, call) })
            "tracks" -> {
                val p = playlist()
                val items = p.trackIds.mapNotNull { id -> tracks[id]?.takeIf { visible(it, user) || it.contestId != 0L } }
                ok("playlist" to playlistJson(p, call), "items" to items.map { trackJson(it, user, call) })
            }
            "create" -> {
                val p = Playlist(nextId("playlist"), user.id, title())
                playlists[p.id] = p
                ok("playlist" to playlistJson(p, call), "already_exists" to false)
            }
            "add_track" -> {
                val p = playlist()
                val t = track(call.long("track_id"), user)
                val had = t.id in p.trackIds
                if (!had) p.trackIds += t.id
                ok("playlist" to playlistJson(p, call), "already_exists" to had)
            }
            "remove_track" -> {
                val p = playlist()
                if (!p.trackIds.remove(call.long("track_id"))) throw ApiError("track_not_found", 404)
                ok("playlist" to playlistJson(p, call))
            }
            "rename" -> {
                val p = playlist()
                p.title = title()
                ok("playlist" to playlistJson(p, call))
            }
            "delete" -> {
                val p = playlist()
                playlists.remove(p.id)
                ok("playlist_id" to p.id)
            }
            else -> throw ApiError("bad_action")
        }
    }

    // The contest page, ranked votes, star ratings
    r.on(MUSIC, "/api/contest.php") { call ->
        if (call.method != "POST") return@on ok(contestJson(accounts.caller(call), call))
        val user = accounts.require(call)
        val c = activeContest()
        val t = tracks[call.long("track_id")]?.takeIf { it.contestId == c.id } ?: throw ApiError("track_not_found", 404)
        val mine = { v: Vote -> v.voterId == user.id && tracks[v.trackId]?.contestId == c.id }
        when (call.text("action")) {
            "set_rating" -> {
                val rating = call.int("rating")
                if (rating !in 0..5) throw ApiError("bad_rating")
                if (rating == 0) ratings.remove(user.id to t.id) else ratings[user.id to t.id] = rating
                return@on ok("track_id" to t.id, "rating" to rating)
            }
            "set" -> {
                val rank = call.int("rank")
                if (!c.votingEnabled || c.finished) throw ApiError("contest_voting_closed")
                if (t.userId == user.id) throw ApiError("own_track")
                if (rank !in 1..c.maxRanks) throw ApiError("bad_rank")
                votes.removeIf { mine(it) && (it.trackId == t.id || it.rank == rank) }
                votes += Vote(user.id, t.id, rank)
            }
            "remove" -> {
                if (!c.votingEnabled || c.finished) throw ApiError("contest_voting_closed")
                votes.removeIf { mine(it) && it.trackId == t.id }
            }
            else -> throw ApiError("bad_action")
        }
        ok(
            "votes_count" to votes.count(mine),
            "rank" to (votes.firstOrNull { mine(it) && it.trackId == t.id }?.rank ?: 0),
            "max_ranks" to c.maxRanks,
        )
    }

    // Upload, contest upload, edit and delete own tracks
    r.on(MUSIC, "/api/upload_track.php") { call ->
        val user = accounts.require(call)
        if (!user.canUploadTracks) throw ApiError("upload_forbidden", 403)
        val title = checkedTitle(call, 140)
        val genre = checkedGenre(call)
        val profileId = ownProfileId(call.long("artist_profile_id"), user)
        val t = addTrack(user, call.file("track") ?: throw ApiError("track_required"), call.file("cover"), 0L)
        t.title = title
        t.genre = genre
        t.profileId = profileId
        t.isPublic = call.text("is_public") != "0"
        t.coauthor = call.text("coauthor_name").take(120)
        t.lyrics = call.text("lyrics").take(20000)
        ok("track_id" to t.id, "public_number" to t.publicNumber, "track" to trackJson(t, user, call))
    }
    r.on(MUSIC, "/api/upload_contest_track.php") { call ->
        val user = accounts.require(call)
        val c = contest ?: throw ApiError("no_active_contest", 404)
        when {
            c.finished -> throw ApiError("contest_finished")
            !c.acceptingTracks -> throw ApiError(if (c.votingEnabled) "contest_voting_enabled" else "no_active_contest")
            tracks.values.any { it.contestId == c.id && it.userId == user.id } -> throw ApiError("already_submitted", 409)
        }
        val title = checkedTitle(call, 140)
        val lyrics = call.text("lyrics")
        when {
            lyrics.isEmpty() -> throw ApiError("lyrics_required")
            lyrics.length < 10 -> throw ApiError("lyrics_too_short")
            lyrics.length > 20000 -> throw ApiError("lyrics_too_long")
        }
        val mp3 = call.file("mp3") ?: throw ApiError("track_required")
        audioDuration(mp3)
        val t = addTrack(user, mp3, call.file("cover") ?: throw ApiError("cover_required"), c.id)
        t.title = title
        t.lyrics = lyrics
        t.isPublic = false
        ok("track_id" to t.id, "public_number" to t.publicNumber)
    }
    r.on(MUSIC, "/api/edit_my_track.php") { call ->
        val user = accounts.require(call)
        val t = ownTrack(call.long("track_id"), user)
        val title = checkedTitle(call, 140)
        val genre = if (t.contestId == 0L) checkedGenre(call) else t.genre
        val profileId = ownProfileId(call.long("artist_profile_id"), user)
        call.file("cover")?.let { part ->
            files.remove(t.cover)
            t.cover = files.putImage(part, "bad_cover_type", "bad_cover_size")
        }
        t.title = title
        t.genre = genre
        t.profileId = profileId
        t.coauthor = call.text("coauthor_name").take(120)
        t.isPublic = call.text("is_public") != "0" && t.contestId == 0L
        ok("track" to trackJson(t, user, call))
    }
    r.on(MUSIC, "/api/delete_my_track.php") { call ->
        val t = ownTrack(call.long("track_id"), accounts.require(call))
        deleteTrack(t)
        ok("track_id" to t.id)
    }
    r.on(MUSIC, "/api/track_lyrics.php") { call ->
        val t = track(call.long("track_id"), accounts.caller(call))
        ok(
            "track_id" to t.id,
            "title" to t.title,
            "artist" to artistName(t.userId, t.profileId),
            "has_lyrics" to t.lyrics.isNotBlank(),
            "lyrics" to t.lyrics,
            "show_rights" to lyricsRightsNotice.isNotEmpty(),
            "rights_notice" to lyricsRightsNotice,
            "rights_owner" to artistName(t.userId, t.profileId),
        )
    }

    // Albums
    r.on(MUSIC, "/api/move_my_track_album.php") { call ->
        val user = accounts.require(call)
        val t = ownTrack(call.long("track_id"), user)
        val albumId = call.long("album_id")
        if (albumId != 0L) ownAlbum(albumId, user)
        t.albumId = albumId
        ok("track_id" to t.id, "album_id" to albumId)
    }
    r.on(MUSIC, "/api/create_my_album.php") { call ->
        val user = accounts.require(call)
        val title = checkedTitle(call, 120)
        val profileId = ownProfileId(call.long("artist_profile_id"), user)
        val cover = call.file("cover")?.let { files.putImage(it, "bad_cover_type", "bad_cover_size") }.orEmpty()
        val album = Album(nextId("album"), user.id, profileId, title, call.text("is_public") != "0").also { it.cover = cover }
        albums[album.id] = album
        ok("album" to albumJson(album, user, call))
    }
    r.on(MUSIC, "/api/edit_my_album.php") { call ->
        val user = accounts.require(call)
        val a = ownAlbum(call.long("album_id"), user)
        val title = checkedTitle(call, 120)
        call.file("cover")?.let { part ->
            files.remove(a.cover)
            a.cover = files.putImage(part, "bad_cover_type", "bad_cover_size")
        }
        a.title = title
        a.isPublic = call.text("is_public") != "0"
        ok("album" to albumJson(a, user, call))
    }
    r.on(MUSIC, "/api/delete_my_album.php") { call ->
        val a = ownAlbum(call.long("album_id"), accounts.require(call))
        tracks.values.filter { it.albumId == a.id }.forEach { it.albumId = 0 }
        albums.remove(a.id)
        files.remove(a.cover)
        ok("album_id" to a.id)
    }

    // About, app update, the artists one may upload as, artist profiles
    r.on(MUSIC, "/api/about.php") { ok(about) }
    r.on(MUSIC, "/api/app_update.php") { ok(appUpdate) }
    r.on(MUSIC, "/api/upload_artists.php") { call ->
        val user = accounts.require(call)
        val primary = linkedMapOf("artist_profile_id" to 0L, "display_name" to user.displayName, "avatar_url" to call.url(user.avatar), "is_primary" to true)
        val extra = profiles.values.filter { it.userId == user.id }.map {
            linkedMapOf("artist_profile_id" to it.id, "display_name" to it.name, "avatar_url" to call.url(it.avatar), "is_primary" to false)
        }
        ok("artists" to listOf(primary) + extra)
    }
    r.on(MUSIC, "/api/artist_profiles.php") { call ->
        val publicOf = call.long("user_id")
        if (call.method != "POST" && publicOf > 0) {
            val viewer = accounts.caller(call)
            return@on ok("artists" to profiles.values.filter { it.userId == user(publicOf).id }.map { profileJson(it, viewer, call) })
        }
        val user = accounts.require(call)
        fun own() = profiles[call.long("artist_profile_id")]?.takeIf { it.userId == user.id } ?: throw ApiError("artist_not_found", 404)
        fun name() = call.text("display_name").also { if (it.length !in 1..80) throw ApiError("bad_name") }
        fun avatar(p: ArtistProfile) = call.file("avatar")?.let { part ->
            files.remove(p.avatar)
            p.avatar = files.putImage(part, "bad_avatar_type", "bad_avatar_size")
        }
        val artist = when (if (call.method == "POST") call.text("action") else "") {
            "" -> null
            "create" -> ArtistProfile(nextId("profile"), user.id, name()).also { avatar(it); profiles[it.id] = it }
            "update" -> own().also { p -> val n = name(); avatar(p); p.name = n }
            "delete" -> {
                val p = own()
                tracks.values.filter { it.profileId == p.id }.forEach { it.profileId = 0 }
                albums.values.filter { it.profileId == p.id }.forEach { it.profileId = 0 }
                profiles.remove(p.id)
                files.remove(p.avatar)
                null
            }
            else -> throw ApiError("bad_action")
        }
        val artists = profiles.values.filter { it.userId == user.id }.map { profileJson(it, user, call) }
        ok(mapOf("artists" to artists) + (artist?.let { mapOf("artist" to profileJson(it, user, call)) } ?: emptyMap()))
    }
}

/** One page of a section (new, popular, favorites, hidden), optionally of some genres only. */
private fun Music.feed(call: Call): Map<String, Any?> {
    val viewer = accounts.caller(call)
    val limit = (call.text("limit").toIntOrNull() ?: 30).coerceIn(1, 50)
    val offset = call.int("offset").coerceAtLeast(0)
    val genres = call.text("genres").split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.toSet()
    val hiddenIds = hidden.filter { it.first == viewer?.id }.map { it.second }.toSet()
    val open = { tracks.values.filter { visible(it, null) && it.id !in hiddenIds } }
    val mine = { marks: Set<Pair<Long, Long>> ->
        val user = accounts.require(call)
        marks.filter { it.first == user.id }.reversed().mapNotNull { tracks[it.second] }
            .filter { visible(it, user) || it.contestId != 0L }
    }
    val list = when (call.text("section").ifEmpty { "new" }) {
        "new" -> open().sortedByDescending { it.id }
        "popular" -> open().sortedWith(compareByDescending<Track> { favoritesCount(it) }.thenByDescending { it.plays }.thenByDescending { it.id })
        "favorites" -> mine(favorites)
        "hidden" -> mine(hidden)
        else -> throw ApiError("bad_section")
    }.filter { genres.isEmpty() || it.genre.lowercase() in genres }
    return linkedMapOf(
        "items" to list.drop(offset).take(limit).map { trackJson(it, viewer, call) },
        "has_more" to (offset + limit < list.size),
    )
}

/** My page (no ids), or a user's page as an artist (profile 0) or as one of the user's profiles. */
private fun Music.artistPage(call: Call): Map<String, Any?> {
    val viewer = accounts.caller(call)
    val userId = call.long("user_id")
    val profileId = call.long("artist_profile_id")
    if (userId <= 0 && profileId <= 0) {
        val me = accounts.require(call)
        return linkedMapOf(
            "user" to accounts.json(me, call),
            "albums" to albums.values.filter { it.userId == me.id }.reversed().map { albumJson(it, me, call) },
            "tracks" to tracks.values.filter { it.userId == me.id && it.contestId == 0L && it.albumId == 0L }
                .sortedByDescending { it.id }.map { trackJson(it, me, call) },
        )
    }
    val profile = if (profileId > 0) profiles[profileId] ?: throw ApiError("artist_not_found", 404) else null
    val owner = user(if (userId > 0) userId else profile!!.userId)
    if (profile != null && profile.userId != owner.id) throw ApiError("artist_not_found", 404)
    val pid = profile?.id ?: 0L
    return linkedMapOf(
        "user" to pageUserJson(owner, pid, call),
        "albums" to albums.values.filter { it.userId == owner.id && it.profileId == pid && (it.isPublic || owner.id == viewer?.id) }
            .reversed().map { albumJson(it, viewer, call) },
        "tracks" to tracks.values.filter { it.userId == owner.id && it.profileId == pid && it.albumId == 0L && visible(it, viewer) }
            .sortedByDescending { it.id }.map { trackJson(it, viewer, call) },
    )
}

/** An album, public or the viewer's own, with its tracks. */
private fun Music.albumPage(call: Call): Map<String, Any?> {
    val viewer = accounts.caller(call)
    val a = albums[call.long("id")]?.takeIf { it.isPublic || it.userId == viewer?.id } ?: throw ApiError("album_not_found", 404)
    return linkedMapOf(
        "user" to pageUserJson(user(a.userId), a.profileId, call),
        "album" to albumJson(a, viewer, call),
        "tracks" to tracks.values.filter { it.albumId == a.id && visible(it, viewer) }.map { trackJson(it, viewer, call) },
    )
}

private fun checkedTitle(call: Call, max: Int): String =
    call.text("title").also { if (it.length !in 1..max) throw ApiError("bad_title") }

private fun Music.checkedGenre(call: Call): String =
    genres.firstOrNull { it.equals(call.text("genre"), ignoreCase = true) } ?: throw ApiError("bad_genre")

/** The length of an uploaded MP3, which must be 1 byte to 50 MB of MPEG audio Layer III. */
private fun audioDuration(part: Part): Int {
    if (part.bytes.isEmpty() || part.bytes.size > MAX_TRACK_BYTES) throw ApiError("bad_track_size")
    return Mp3.durationSec(part.bytes) ?: throw ApiError("bad_track_type")
}

/** Checks and stores an uploaded track's audio and optional cover, as sent. */
private fun Music.addTrack(user: User, audio: Part, cover: Part?, contestId: Long): Track {
    val duration = audioDuration(audio)
    val coverPath = cover?.let { files.putImage(it, "bad_cover_type", "bad_cover_size") }.orEmpty()
    val t = Track(nextId("track"), user.id, files.put(audio.bytes, "audio/mpeg"), duration, contestId)
    t.cover = coverPath
    tracks[t.id] = t
    return t
}
