/*
 * Keeps a short list of partly played tracks in shared preferences, with the newest first, stored
 * as one JSON array string. record checks and tidies a playback snapshot and puts it first. It
 * drops any older entry for the same track id and writes at most ten entries through save and
 * toJson. load reads the string back through parseEntry and skips malformed items. If the whole
 * string fails to parse, load returns an empty list. Because record calls load itself, each write
 * rebuilds and rewrites the whole list.
 */
package ru.ralmeno.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object ContinueListeningStore {
    private const val PREFS = "grind_media_continue_listening"
    private const val KEY_ITEMS = "items_v1"
    private const val MAX_ITEMS = 10
    /**
     * Positions under five seconds are never saved: 4,999 ms returns early, while 5,000 ms is
     * stored.
     */
    private const val MIN_SAVE_POSITION_MS = 5 * 1000L

    data class Entry(
        val track: Track,
        val positionMs: Long,
        val durationMs: Long,
        val source: String,
        val profileUserId: Long,
        val genres: List<String>,
        val genreModeActive: Boolean,
        val updatedAt: Long
    )

    fun record(
        context: Context,
        track: Track?,
        positionMs: Long,
        durationMs: Long,
        source: String,
        profileUserId: Long,
        genres: List<String>,
        genreModeActive: Boolean
    ) {
        /**
         * An entry needs a positive track id and a non-blank stream URL to be stored. parseEntry
         * applies the same check on read, so such tracks are rejected both on write and on load.
         */
        val safeTrack = track ?: return
        if (safeTrack.id <= 0L) return
        if (safeTrack.streamUrl.isBlank()) return
        if (positionMs < MIN_SAVE_POSITION_MS) return

        val safePosition = positionMs.coerceAtLeast(0L)
        /**
         * A negative duration or profile id is stored as 0.
         */
        val safeDuration = durationMs.coerceAtLeast(0L)
        val safeSource = source.ifBlank { "new" }
        val safeProfileUserId = profileUserId.coerceAtLeast(0L)
        /**
         * Blank genre names are dropped and repeats collapse, keeping the first-seen order.
         */
        val safeGenres = genres.filter { it.isNotBlank() }.distinct()

        val item = Entry(
            track = safeTrack,
            positionMs = safePosition,
            durationMs = safeDuration,
            source = safeSource,
            profileUserId = safeProfileUserId,
            genres = safeGenres,
            genreModeActive = genreModeActive,
            updatedAt = System.currentTimeMillis()
        )

        /**
         * The new entry goes first so that take(MAX_ITEMS) keeps it and trims the oldest. For
         * example, with ten stored entries and a new track, the tenth stored one is dropped.
         * Re-recording a stored track instead removes its old copy, so all ten slots remain
         * filled.
         */
        val merged = ArrayList<Entry>(MAX_ITEMS)
        merged.add(item)
        load(context)
            .filterNot { it.track.id == safeTrack.id }
            .forEach { merged.add(it) }

        save(context, merged.take(MAX_ITEMS))
    }

    fun load(context: Context): List<Entry> {
        val raw = context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_ITEMS, "")
            .orEmpty()

        // When nothing is stored yet, or after clear, this returns an empty list without parsing.
        if (raw.isBlank()) return emptyList()

        // If the whole string fails to parse, this returns an empty list instead of throwing. The
        // bad string stays in preferences until the next record overwrites it.
        return try {
            val array = JSONArray(raw)
            val result = ArrayList<Entry>()
            for (i in 0 until array.length()) {
                // Non-object elements and entries rejected by parseEntry are skipped one by one.
                val obj = array.optJSONObject(i) ?: continue
                parseEntry(obj)?.let { result.add(it) }
            }
            // Entries are sorted newest first by updatedAt. An entry without updated_at parses as
            // 0 and sorts last.
            result
                .sortedByDescending { it.updatedAt }
                .take(MAX_ITEMS)
        } catch (_: Throwable) {
            emptyList()
        }
    }

    /**
     * This removes the whole list, so the next load returns an empty list.
     */
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_ITEMS)
            .apply()
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk later, so a load right
     * after record sees the new list.
     */
    private fun save(context: Context, entries: List<Entry>) {
        val array = JSONArray()
        entries.take(MAX_ITEMS).forEach { entry ->
            array.put(toJson(entry))
        }

        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ITEMS, array.toString())
            .apply()
    }

    /**
     * The keys written here must match the keys that parseEntry reads.
     */
    private fun toJson(entry: Entry): JSONObject {
        return JSONObject().apply {
            put("position_ms", entry.positionMs)
            put("duration_ms", entry.durationMs)
            put("source", entry.source)
            put("profile_user_id", entry.profileUserId)
            put("genre_mode_active", entry.genreModeActive)
            put("updated_at", entry.updatedAt)
            put("genres", JSONArray(entry.genres))
            put("track", JSONObject().apply {
                put("id", entry.track.id)
                put("title", entry.track.title)
                put("artist", entry.track.artist)
                put("genre", entry.track.genre)
                put("stream_url", entry.track.streamUrl)
                put("cover_url", entry.track.coverUrl)
                put("cover_small_url", entry.track.coverSmallUrl)
                put("cover_medium_url", entry.track.coverMediumUrl)
                put("cover_big_url", entry.track.coverBigUrl)
                put("duration_sec", entry.track.durationSec)
                put("is_favorite", entry.track.isFavorite)
                put("favorites_count", entry.track.favoritesCount)
                put("artist_id", entry.track.artistId)
                put("artist_profile_id", entry.track.artistProfileId)
                put("artist_avatar_url", entry.track.artistAvatarUrl)
            })
        }
    }

    /**
     * Returns null when the track object is missing or lacks a positive id or a non-blank stream
     * URL. Every other missing field falls back to a default.
     */
    private fun parseEntry(obj: JSONObject): Entry? {
        val t = obj.optJSONObject("track") ?: return null

        val streamUrl = t.optString("stream_url", "")
        val trackId = t.optLong("id", 0L)
        if (trackId <= 0L || streamUrl.isBlank()) return null

        val genresJson = obj.optJSONArray("genres") ?: JSONArray()
        val genres = buildList {
            for (i in 0 until genresJson.length()) {
                // Genres are trimmed before the blank check, and duplicates are removed after
                // trimming.
                val value = genresJson.optString(i, "").trim()
                if (value.isNotBlank()) add(value)
            }
        }.distinct()

        // The "new" default for source matches the fallback record uses for a blank source.
        return Entry(
            track = Track(
                id = trackId,
                title = t.optString("title", "Без названия"),
                artist = t.optString("artist", "GRIND MEDIA"),
                genre = t.optString("genre", ""),
                streamUrl = streamUrl,
                coverUrl = t.optString("cover_url", ""),
                coverSmallUrl = t.optString("cover_small_url", ""),
                coverMediumUrl = t.optString("cover_medium_url", ""),
                coverBigUrl = t.optString("cover_big_url", ""),
                durationSec = t.optInt("duration_sec", 0),
                isFavorite = t.optBoolean("is_favorite", false),
                favoritesCount = t.optInt("favorites_count", 0),
                artistId = t.optLong("artist_id", 0L),
                artistProfileId = t.optLong("artist_profile_id", 0L),
                artistAvatarUrl = t.optString("artist_avatar_url", "")
            ),
            positionMs = obj.optLong("position_ms", 0L),
            durationMs = obj.optLong("duration_ms", 0L),
            source = obj.optString("source", "new"),
            profileUserId = obj.optLong("profile_user_id", 0L),
            genres = genres,
            genreModeActive = obj.optBoolean("genre_mode_active", false),
            updatedAt = obj.optLong("updated_at", 0L)
        )
    }
}
