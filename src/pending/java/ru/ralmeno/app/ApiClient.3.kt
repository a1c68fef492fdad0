package ru.ralmeno.app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Public suspend entry points each hand a blocking request function to Dispatchers.IO, so callers
 * may invoke them from the main thread.
 */
object ApiClient {

suspend fun login(email: String, password: String): AuthResult {
    return withContext(Dispatchers.IO) {
        loginRequest(email, password)
    }
}

suspend fun register(displayName: String, email: String, password: String): AuthResult {
    return withContext(Dispatchers.IO) {
        registerRequest(displayName, email, password)
    }
}

suspend fun updateAccountProfile(context: Context, displayName: String, avatarUri: Uri?): AccountActionResult {
    return withContext(Dispatchers.IO) {
        updateAccountProfileRequest(displayName, avatarUri, context)
    }
}

suspend fun changeAccountPassword(currentPassword: String, newPassword: String, repeatPassword: String): AccountActionResult {
    return withContext(Dispatchers.IO) {
        // The request function receives the passwords as new, repeat, current, which differs from
        // this method's parameter order. Keep the mapping when editing either side.
        changeAccountPasswordRequest(newPassword, repeatPassword, currentPassword)
    }
}

suspend fun requestPasswordReset(email: String): AuthResult {
    return withContext(Dispatchers.IO) {
        requestPasswordResetRequest(email)
    }
}

suspend fun me(): AuthResult {
    return withContext(Dispatchers.IO) {
        meRequest()
    }
}

suspend fun logout(): Boolean {
    return withContext(Dispatchers.IO) {
        logoutRequest()
    }
}

/**
 * Returns null when the id is not positive or the stream URL comes out blank, so callers can drop
 * unusable entries.
 */
private fun parseTrack(o: JSONObject): Track? {
    val id = o.optLong("id", 0L)
    if (id <= 0L) return null

    val streamUrl = absoluteUrl(o.optString("stream_url"))
    if (streamUrl.isBlank()) return null

    val title = o.optString("title", "Без названия")
    val artist = o.optString("artist", "ACME SOUND")
    val genre = o.optString("genre", "")
    // A blank cover stays "" and is never passed to absoluteUrl. The same pattern is used for the
    // other image URLs.
    val coverUrl = o.optString("cover_url", "").takeIf { it.isNotBlank() }?.let { absoluteUrl(it) } ?: ""
    val coverSmallUrl = o.optString("cover_small_url", "").takeIf { it.isNotBlank() }?.let { absoluteUrl(it) } ?: ""
    val coverMediumUrl = o.optString("cover_medium_url", "").takeIf { it.isNotBlank() }?.let { absoluteUrl(it) } ?: ""
    val coverBigUrl = o.optString("cover_big_url", "").takeIf { it.isNotBlank() }?.let { absoluteUrl(it) } ?: ""
    val durationSec = o.optInt("duration_sec", 0)
    val isFavorite = o.optBoolean("is_favorite", false)
    val favoritesCount = o.optInt("favorites_count", 0)
    // If artist_id is absent, user_id is used, and then 0.
    val artistId = o.optLong("artist_id", o.optLong("user_id", 0L))
    val artistProfileId = o.optLong("artist_profile_id", 0L)
    val artistAvatarUrl = o.optString("artist_avatar_url", o.optString("avatar_url", "")).takeIf { it.isNotBlank() }?.let { absoluteUrl(it) } ?: ""
    val description = o.optString("description", "")
    // When coauthor_name is missing, the description text is used in its place.
    val coauthorName = o.optString("coauthor_name", o.optString("description", ""))
    // Accepts either a JSON boolean or a 0/1 number. optBoolean falls back to the numeric check
    // when the value is not a boolean.
    val isPublic = o.optBoolean("is_public", o.optInt("is_public", 0) == 1)
    val hasLyrics = o.optBoolean("has_lyrics", o.optInt("has_lyrics", 0) == 1)

    return Track(id, title, artist, genre, streamUrl, coverUrl, coverSmallUrl, coverMediumUrl, coverBigUrl, durationSec, isFavorite, favoritesCount, artistId, artistProfileId, artistAvatarUrl, description, coauthorName, isPublic, hasLyrics)
}


suspend fun loadRadioNowPlaying(): RadioNowPlaying {
    return withContext(Dispatchers.IO) {
        loadRadioNowPlayingRequest()
    }
}
suspend fun search(query: String): SearchResult {
    return withContext(Dispatchers.IO) {
        searchRequest(query)
    }
}

suspend fun loadAuthors(): AuthorsResult {
    return withContext(Dispatchers.IO) {
        loadAuthorsRequest()
    }
}

suspend fun loadArtistPage(userId: Long, artistProfileId: Long = 0L): MyPageResult {
    return withContext(Dispatchers.IO) {
        loadArtistPageRequest(userId, artistProfileId)
    }
}

/**
 * Writes one part ending in CRLF. The closing "--boundary--" line is not written here, so the
 * caller must finish the body after the last part.
 */
private fun multipartWriteText(out: OutputStream, boundary: String, name: String, value: String) {
    out.write(("--$boundary\r\n").toByteArray(Charsets.UTF_8))
    out.write(("Content-Disposition: form-data; name=\"$name\"\r\n\r\n").toByteArray(Charsets.UTF_8))
    out.write(value.toByteArray(Charsets.UTF_8))
    out.write("\r\n".toByteArray(Charsets.UTF_8))
}

// Size reported by the content provider, or 0 when it is unknown or the query fails.
private fun queryUriSize(context: Context, uri: Uri): Long {
    return runCatching {
        context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.SIZE),
            null,
            null,
            null
        )?.use { cursor ->
            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            // moveToFirst must succeed before reading, and the null check keeps a missing size
            // from reading as a real value. Negative sizes are clamped to 0.
            if (sizeIndex >= 0 && cursor.moveToFirst() && !cursor.isNull(sizeIndex)) {
                cursor.getLong(sizeIndex).coerceAtLeast(0L)
            } else {
                0L
            }
        } ?: 0L
    }.getOrDefault(0L)
}

private fun multipartWriteFile(
    context: Context,
    out: OutputStream,
    boundary: String,
    name: String,
    uri: Uri,
    fallbackFileName: String,
    fallbackMime: String,
    onBytesWritten: ((Int) -> Unit)? = null
) {
    val mimeType = context.contentResolver.getType(uri)?.trim()?.takeIf { it.isNotBlank() } ?: fallbackMime
    // Quotes are removed so they cannot end the filename="..." header value early. A blank name
    // becomes upload.bin.
    val fileName = fallbackFileName.replace("\"", "").ifBlank { "upload.bin" }

    out.write(("--$boundary\r\n").toByteArray(Charsets.UTF_8))
    out.write(("Content-Disposition: form-data; name=\"$name\"; filename=\"$fileName\"\r\n").toByteArray(Charsets.UTF_8))
    out.write(("Content-Type: $mimeType\r\n\r\n").toByteArray(Charsets.UTF_8))

    // The part headers are already on the stream when this throws, so a failed open leaves a
    // partial part in the body.
    val input = context.contentResolver.openInputStream(uri)
        ?: throw IllegalStateException("file_open_failed")

    input.use { stream ->
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = stream.read(buffer)
            // read returns -1 at end of stream. The buffer is never empty, so 0 does not occur in
            // practice.
            if (read <= 0) break
            out.write(buffer, 0, read)
            // Reports each chunk's byte count after it has been written, for example 8192 per full
            // buffer.
            onBytesWritten?.invoke(read)
        }
    }

    out.write("\r\n".toByteArray(Charsets.UTF_8))
}

private fun parseArtistProfile(json: JSONObject): ArtistProfile? {
    // Any non-positive id, including a negative one clamped to 0, rejects the profile.
    val artistProfileId = json.optLong("artist_profile_id", 0L).coerceAtLeast(0L)
    if (artistProfileId <= 0L) return null

    val displayName = json.optString("display_name", "").trim()
    if (displayName.isBlank()) return null

    return ArtistProfile(
        artistProfileId = artistProfileId,
        displayName = displayName,
        avatarUrl = json.optString("avatar_url", "").takeIf { it.isNotBlank() }?.let { absoluteUrl(it) }.orEmpty(),
        tracksCount = json.optInt("tracks_count", 0),
        albumsCount = json.optInt("albums_count", 0)
    )
}

private fun parseArtistProfilesResult(json: JSONObject): ArtistProfilesResult {
    val items = json.optJSONArray("artists")
    val artists = buildList {
        if (items != null) {
            for (i in 0 until items.length()) {
                // Non-object items and profiles that fail parsing are skipped rather than failing
                // the whole list. A missing array yields an empty list.
                val item = items.optJSONObject(i) ?: continue
                val profile = parseArtistProfile(item) ?: continue
                add(profile)
            }
        }
    }

    // ok is always true here, so checking for an error response has to happen before this parser
    // is called.
    return ArtistProfilesResult(
        ok = true,
        artists = artists,
        artist = json.optJSONObject("artist")?.let { parseArtistProfile(it) },
        message = ""
    )
}

suspend fun loadArtistProfiles(): ArtistProfilesResult {
    // userId 0 is sent with auth headers.
    return loadArtistProfilesForUser(0L)
}

suspend fun loadPublicArtistProfilesForUser(userId: Long): ArtistProfilesResult {
    // Sent without auth headers.
    return loadArtistProfilesForUser(userId, includeAuthHeaders = false)
}

suspend fun loadArtistProfilesForUser(userId: Long, includeAuthHeaders: Boolean = true): ArtistProfilesResult {
    return withContext(Dispatchers.IO) {
        loadArtistProfilesForUserRequest(userId, includeAuthHeaders)
    }
}

suspend fun createArtistProfile(context: Context, displayName: String, avatarUri: Uri): ArtistProfilesResult {
    return saveArtistProfile(context, "create", 0L, displayName, avatarUri)
}

suspend fun updateArtistProfile(context: Context, artistProfileId: Long, displayName: String, avatarUri: Uri): ArtistProfilesResult {
    return saveArtistProfile(context, "update", artistProfileId, displayName, avatarUri)
}

private suspend fun saveArtistProfile(context: Context, action: String, artistProfileId: Long, displayName: String, avatarUri: Uri): ArtistProfilesResult {
    return withContext(Dispatchers.IO) {
        saveArtistProfileRequest(action, artistProfileId, displayName, avatarUri, context)
    }
}

suspend fun deleteArtistProfile(artistProfileId: Long): ArtistProfilesResult {
    return withContext(Dispatchers.IO) {
        deleteArtistProfileRequest(artistProfileId)
    }
}

suspend fun loadUploadArtists(): UploadArtistsResult {
    return withContext(Dispatchers.IO) {
        loadUploadArtistsRequest()
    }
}

/**
 * sunoUrl has a default but comes before required parameters, so callers must name it or pass
 * trackUri and coverUri by name.
 */
suspend fun uploadContestTrack(
    context: Context,
    title: String,
    lyrics: String,
    sunoUrl: String = "",
    trackUri: Uri,
    coverUri: Uri,
    onProgress: ((sent: Int, sentBytes: Long, totalBytes: Long) -> Unit)? = null
): UploadTrackResult {
    return withContext(Dispatchers.IO) {
        uploadContestTrackRequest(context, trackUri, coverUri, onProgress, title, lyrics, sunoUrl)
    }
}

suspend fun loadAboutInfo(): AboutInfoResult {
    return withContext(Dispatchers.IO) {
        loadAboutInfoRequest()
    }
}

suspend fun loadTrackLyrics(trackId: Long): TrackLyricsResult {
    return withContext(Dispatchers.IO) {
        loadTrackLyricsRequest(trackId)
    }
}

suspend fun uploadTrack(
    context: Context,
    title: String,
    genre: String,
    artistProfileId: Long,
    isPublic: Boolean,
    coauthorName: String,
    lyrics: String,
    trackUri: Uri,
    coverUri: Uri,
    onProgress: ((sent: Int, sentBytes: Long, totalBytes: Long) -> Unit)? = null
): UploadTrackResult {
    return withContext(Dispatchers.IO) {
        uploadTrackRequest(context, trackUri, coverUri, onProgress, title, genre, artistProfileId, isPublic, coauthorName, lyrics)
    }
}

suspend fun editMyTrack(
    context: Context,
    trackId: Long,
    title: String,
    genre: String,
    artistProfileId: Long,
    coauthorName: String,
    isPublic: Boolean,
    coverUri: Uri?
): EditTrackResult {
    return withContext(Dispatchers.IO) {
        editMyTrackRequest(trackId, title, genre, artistProfileId, coauthorName, isPublic, coverUri, context)
    }
}

suspend fun createMyAlbum(
    context: Context,
    title: String,
    artistProfileId: Long,
    isPublic: Boolean,
    coverUri: Uri
): AlbumActionResult {
    return withContext(Dispatchers.IO) {
        createMyAlbumRequest(title, artistProfileId, isPublic, coverUri, context)
    }
}

suspend fun editMyAlbum(
    context: Context,
    albumId: Long,
    title: String,
    isPublic: Boolean,
    coverUri: Uri?
): AlbumActionResult {
    return withContext(Dispatchers.IO) {
        editMyAlbumRequest(albumId, title, isPublic, coverUri, context)
    }
}

suspend fun deleteMyAlbum(albumId: Long): AlbumActionResult {
    return withContext(Dispatchers.IO) {
        deleteMyAlbumRequest(albumId)
    }
}

suspend fun moveMyTrackToAlbum(trackId: Long, albumId: Long): MoveTrackAlbumResult {
    return withContext(Dispatchers.IO) {
        moveMyTrackToAlbumRequest(trackId, albumId)
    }
}

suspend fun deleteMyTrack(trackId: Long): DeleteTrackResult {
    return withContext(Dispatchers.IO) {
        deleteMyTrackRequest(trackId)
    }
}

/**
 * Uses 0 for both ids.
 */
suspend fun loadMyPage(): MyPageResult = loadArtistPage(0L, 0L)

suspend fun loadMyAlbum(albumId: Long): AlbumPageResult {
    return withContext(Dispatchers.IO) {
        loadMyAlbumRequest(albumId)
    }
}

suspend fun loadGenres(): GenresResult {
    return withContext(Dispatchers.IO) {
        loadGenresRequest()
    }
}

}
