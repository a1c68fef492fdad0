/*
 * Keeps the music screen's local state in one private SharedPreferences file: a favourites string
 * set, the last played URI and position, a JSON array of playlists, and per-track custom title and
 * artist stored under keys hashed from the track URI. Scan results are cached per folder as JSON
 * files under the app cache directory. These files are written on one background daemon thread and
 * read back on the caller's thread. Every preference or cache-file access runs under one shared
 * lock, so each read-modify-write of the favourites set or the playlist array finishes before
 * another starts. Preference writes use apply(), so they persist to disk asynchronously.
 */
package ru.ralmeno.app

import android.content.Context
import android.net.Uri
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Хранилище локальных настроек Музыки:
 * - избранное (по URI трека);
 * - последний трек и позиция воспроизведения.
 */
internal object LocalMusicPreferences {
    private const val PREFS = "grind_local_music_prefs"
    private const val KEY_FAVORITES = "local_favorite_uris"
    private const val KEY_LAST_PLAYED_URI = "last_played_uri"
    private const val KEY_LAST_PLAYED_POS = "last_played_position_ms"
    private const val KEY_PLAYLISTS_JSON = "local_playlists_json"
    private const val PREFIX_CUSTOM_TITLE = "custom_title_"
    private const val PREFIX_CUSTOM_ARTIST = "custom_artist_"

    /**
     * JVM monitors are reentrant, so methods that hold this lock can call getFavoriteUris,
     * getPlaylists or getCustomTitle without deadlocking.
     */
    private val lock = Any()

    /**
     * With a single worker, queued cache writes run one at a time in submission order. The daemon
     * flag keeps this thread from holding the process open.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "grind-local-music-cache-writer").apply { isDaemon = true }
    }

    // ── Избранное ──────────────────────────────────────────────────────────

    fun getFavoriteUris(context: Context): Set<String> = synchronized(lock) {
        // toSet copies the set returned by getStringSet. Callers therefore mutate their own copy
        // and never the preferences' internal instance.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY_FAVORITES, emptySet())
            ?.toSet()
            ?: emptySet()
    }

    /**
     * Matching is exact string equality on Uri.toString(), so this overload and the String
     * overload see the same stored entries.
     */
    fun isFavorite(context: Context, uri: Uri): Boolean =
        getFavoriteUris(context).contains(uri.toString())

    fun isFavorite(context: Context, uriString: String): Boolean =
        getFavoriteUris(context).contains(uriString)

    /** Возвращает true, если после операции трек в избранном. */
    fun toggleFavorite(context: Context, uri: Uri): Boolean = synchronized(lock) {
        val uriStr = uri.toString()
        // Builds a new mutable copy and writes that back, rather than modifying and re-storing the
        // set read from preferences.
        val current = getFavoriteUris(context).toMutableSet()
        val nowFavorite = if (uriStr in current) {
            current.remove(uriStr)
            false
        } else {
            current.add(uriStr)
            true
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(KEY_FAVORITES, current)
            .apply()
        nowFavorite
    }

    /** Переключает трек в избранном; возвращает true, если трек добавлен. */
    fun toggleFavorite(context: Context, uriString: String): Boolean = synchronized(lock) {
        val current = getFavoriteUris(context).toMutableSet()
        // Behaves the same as the Uri overload, but the caller supplies the string form directly.
        val added = if (uriString in current) { current.remove(uriString); false } else { current.add(uriString); true }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(KEY_FAVORITES, current)
            .apply()
        added
    }

    /** Устанавливает состояние избранного явно (не инвертирует). */
    fun setFavorite(context: Context, uriString: String, favorite: Boolean) = synchronized(lock) {
        val current = getFavoriteUris(context).toMutableSet()
        // add and remove report whether the set changed. For example, setFavorite(x, true) when x
        // is already present yields changed = false, and nothing is written.
        val changed = if (favorite) current.add(uriString) else current.remove(uriString)
        if (changed) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putStringSet(KEY_FAVORITES, current)
                .apply()
        }
    }

    // ── Последнее воспроизведение ───────────────────────────────────────────

    fun saveLastPlayback(context: Context, uriString: String, positionMs: Long) = synchronized(lock) {
        // A blank URI leaves the previously saved track and position untouched. A negative
        // position is stored as 0, so -500 becomes 0.
        if (uriString.isBlank()) return@synchronized
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_PLAYED_URI, uriString)
            .putLong(KEY_LAST_PLAYED_POS, positionMs.coerceAtLeast(0L))
            .apply()
    }

    /**
     * A stored blank value is reported as null, the same as a value that was never saved.
     */
    fun getLastPlayedUri(context: Context): String? = synchronized(lock) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LAST_PLAYED_URI, null)
            ?.takeIf { it.isNotBlank() }
    }

    /**
     * Returns 0 if nothing was saved. The position is stored separately from the URI and is not
     * checked against it.
     */
    fun getLastPlayedPositionMs(context: Context): Long = synchronized(lock) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_LAST_PLAYED_POS, 0L)
    }

    // ── Плейлисты ───────────────────────────────────────────────────────────

    fun getPlaylists(context: Context): List<LocalPlaylist> = synchronized(lock) {
        // If no playlists have ever been saved, the result is an empty list.
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_PLAYLISTS_JSON, null) ?: return@synchronized emptyList()
        // Any exception while parsing drops the whole list to empty, not just the bad entry.
        // Causes include malformed JSON, an element that is not an object, or a track entry that
        // is not a string. The next save then overwrites the stored JSON.
        runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    val id = obj.optString("id")
                    val name = obj.optString("name")
                    // A missing createdMs falls back to the time of this read, so the value
                    // differs on each read until the playlist is saved again.
                    val createdMs = obj.optLong("createdMs", System.currentTimeMillis())
                    val uris = mutableListOf<String>()
                    obj.optJSONArray("trackUris")?.let { trackArr ->
                        for (j in 0 until trackArr.length()) uris.add(trackArr.getString(j))
                    }
                    // Entries with a blank id or name are skipped, so the next savePlaylists call
                    // removes them from storage.
                    if (id.isNotBlank() && name.isNotBlank()) {
                        add(LocalPlaylist(id = id, name = name, trackUris = uris, createdMs = createdMs))
                    }
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Serialises and replaces the whole array in one write. It takes no lock itself; every caller
     * invokes it while already holding the lock.
     */
    private fun savePlaylists(context: Context, playlists: List<LocalPlaylist>) {
        val arr = JSONArray()
        playlists.forEach { pl ->
            arr.put(JSONObject().apply {
                put("id", pl.id)
                put("name", pl.name)
                put("createdMs", pl.createdMs)
                put("trackUris", JSONArray().also { a -> pl.trackUris.forEach { a.put(it) } })
            })
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PLAYLISTS_JSON, arr.toString())
            .apply()
    }

    fun createPlaylist(context: Context, name: String): LocalPlaylist = synchronized(lock) {
        val playlist = LocalPlaylist(
            id = UUID.randomUUID().toString(),
            name = name.trim().take(40).ifBlank { "Мой плейлист" },
            trackUris = emptyList(),
            createdMs = System.currentTimeMillis()
        )
        val current = getPlaylists(context).toMutableList()
        current.add(playlist)
        savePlaylists(context, current)
        playlist
    }

    fun deletePlaylist(context: Context, playlistId: String) = synchronized(lock) {
        val current = getPlaylists(context).toMutableList()
        // removeAll returns true only if something matched, so an unknown id causes no write.
        // Every playlist with that id is removed.
        if (current.removeAll { it.id == playlistId }) savePlaylists(context, current)
    }

    fun renamePlaylist(context: Context, playlistId: String, newName: String) = synchronized(lock) {
        // Unlike createPlaylist, a blank new name is ignored entirely instead of replaced with a
        // default.
        val clean = newName.trim().take(40).takeIf { it.isNotBlank() } ?: return@synchronized
        val current = getPlaylists(context).toMutableList()
        // Only the first playlist with a matching id is changed.
        val idx = current.indexOfFirst { it.id == playlistId }
        if (idx >= 0) {
            current[idx] = current[idx].copy(name = clean)
            savePlaylists(context, current)
        }
    }

    fun addTrackToPlaylist(context: Context, playlistId: String, uriString: String) = synchronized(lock) {
        if (uriString.isBlank()) return@synchronized
        val current = getPlaylists(context).toMutableList()
        val idx = current.indexOfFirst { it.id == playlistId }
        if (idx >= 0) {
            val pl = current[idx]
            // Keeps track URIs unique within a playlist. A new track is appended at the end.
            if (uriString !in pl.trackUris) {
                current[idx] = pl.copy(trackUris = pl.trackUris + uriString)
                savePlaylists(context, current)
            }
        }
    }

    fun removeTrackFromPlaylist(context: Context, playlistId: String, uriString: String) = synchronized(lock) {
        val current = getPlaylists(context).toMutableList()
        val idx = current.indexOfFirst { it.id == playlistId }
        if (idx >= 0) {
            val pl = current[idx]
            if (uriString in pl.trackUris) {
                // filter drops every occurrence of the URI, not just the first.
                current[idx] = pl.copy(trackUris = pl.trackUris.filter { it != uriString })
                savePlaylists(context, current)
            }
        }
    }

    fun toggleTrackInPlaylist(context: Context, playlistId: String, uriString: String): Boolean = synchronized(lock) {
        val current = getPlaylists(context).toMutableList()
        val idx = current.indexOfFirst { it.id == playlistId }
        // An unknown playlist id returns false without writing, which looks the same to the caller
        // as "track not in playlist".
        if (idx < 0) return@synchronized false
        val pl = current[idx]
        val nowInPlaylist = if (uriString in pl.trackUris) {
            current[idx] = pl.copy(trackUris = pl.trackUris.filter { it != uriString })
            false
        } else {
            current[idx] = pl.copy(trackUris = pl.trackUris + uriString)
            true
        }
        savePlaylists(context, current)
        nowInPlaylist
    }

    // ── Кастомные метаданные ────────────────────────────────────────────────

    // Ключ — SHA-256 от URI в hex; при ошибке — hashCode строки.
    private fun hashKey(uriString: String): String = runCatching {
        // Each digest byte is masked to 0..255 and printed as two lowercase hex digits, so the
        // byte -1 becomes "ff" and the key is 64 characters. The fallback hashCode is a decimal
        // number that can be negative.
        MessageDigest.getInstance("SHA-256")
            .digest(uriString.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }.getOrDefault(uriString.hashCode().toString())

    /**
     * Сохраняет кастомное название и исполнителя для трека.
     * Пустые строки удаляют значение (переключение на данные из MediaStore).
     */
    fun saveCustomMetadata(context: Context, uriString: String, customTitle: String?, customArtist: String?) = synchronized(lock) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        // Uses the same key derivation as getCustomTitle, getCustomArtist and the cache file name,
        // so a given URI always maps to the same keys.
        val key = hashKey(uriString)
        val titleKey = "$PREFIX_CUSTOM_TITLE$key"
        val artistKey = "$PREFIX_CUSTOM_ARTIST$key"
        
        // Null or blank removes the override. Other values are trimmed and cut to 120 characters.
        // Title and artist are handled independently in one apply().
        if (customTitle.isNullOrBlank()) {
            editor.remove(titleKey)
        } else {
            editor.putString(titleKey, customTitle.trim().take(120))
        }
        
        if (customArtist.isNullOrBlank()) {
            editor.remove(artistKey)
        } else {
            editor.putString(artistKey, customArtist.trim().take(120))
        }
        editor.apply()
    }

    /** Возвращает кастомное название или null, если не изменялось */
    fun getCustomTitle(context: Context, uriString: String): String? = synchronized(lock) {
        // Reads back the key written by saveCustomMetadata. A stored blank value is treated as
        // absent.
        val key = hashKey(uriString)
        val titleKey = "$PREFIX_CUSTOM_TITLE$key"
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(titleKey, null)
            ?.takeIf { it.isNotBlank() }
    }

    /** Возвращает кастомного исполнителя или null, если не изменялся */
    fun getCustomArtist(context: Context, uriString: String): String? = synchronized(lock) {
        // Same derivation as the title, with the artist prefix.
        val key = hashKey(uriString)
        val artistKey = "$PREFIX_CUSTOM_ARTIST$key"
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(artistKey, null)
            ?.takeIf { it.isNotBlank() }
    }

    // ── Кэш результатов сканирования ────────────────────────────────────────

    private fun getCacheFile(context: Context, uriString: String): File {
        val key = hashKey(uriString)
        // The directory is created on demand, and the result of mkdirs is not checked.
        val dir = File(context.cacheDir, "local_music_cache")
        if (!dir.exists()) dir.mkdirs()
        // There is one file per folder URI, so a new scan of the same folder overwrites the old
        // file.
        return File(dir, "scan_$key.json")
    }

    /** Сохраняет результат сканирования в кэш ТОЛЬКО на диске */
    fun saveScanCache(context: Context, result: LocalMusicScanResult) {
        // A result without a folder URI is not cached.
        val folderUri = result.folderUri ?: return
        // Using the application context keeps the queued task from holding a reference to the
        // caller's context.
        val appContext = context.applicationContext
        // The track list is snapshotted on the caller's thread before the task is queued.
        val tracksCopy = result.tracks.toList()
        ioExecutor.execute {
            // Taking the lock on the writer thread means loadScanCache in this object cannot read
            // a file while it is being written.
            synchronized(lock) {
                // Any failure while building or writing the JSON is silently discarded.
                runCatching {
                    val file = getCacheFile(appContext, folderUri.toString())
                    val root = JSONObject().apply {
                        put("folderUri", folderUri.toString())
                        put("folderDisplayName", result.folderDisplayName)
                        put("totalDurationMs", result.totalDurationMs)
                        put("totalSizeBytes", result.totalSizeBytes)
                        // The timestamp is written but never read by loadScanCache.
                        put("timestamp", System.currentTimeMillis())
                        
                        val tracksArr = JSONArray()
                        tracksCopy.forEach { t ->
                            tracksArr.put(JSONObject().apply {
                                put("title", t.title)
                                put("uri", t.uri.toString())
                                put("mimeType", t.mimeType)
                                put("sizeBytes", t.sizeBytes)
                                put("artist", t.artist)
                                put("durationMs", t.durationMs)
                                put("coverUri", t.coverUri)
                                put("modifiedMs", t.modifiedMs)
                                put("folderName", t.folderName)
                            })
                        }
                        put("tracks", tracksArr)
                    }
                    file.writeText(root.toString(), Charsets.UTF_8)
                }
            }
        }
    }

    /** Загружает результат сканирования из кэша с диска */
    fun loadScanCache(context: Context, folderUri: Uri): LocalMusicScanResult? = synchronized(lock) {
        runCatching {
            val file = getCacheFile(context, folderUri.toString())
            // runCatching is inline, so this return exits the synchronized block with null. A
            // missing or empty file means no cache.
            if (!file.exists() || file.length() == 0L) return@synchronized null
            
            val raw = file.readText(Charsets.UTF_8)
            if (raw.isBlank()) return@synchronized null
            
            val root = JSONObject(raw)
            val uriStr = root.optString("folderUri")
            // The file name comes from a hash, so the stored folder URI is compared to guard
            // against a file that belongs to another folder.
            if (uriStr != folderUri.toString()) return@synchronized null // кэш не тот

            val folderDisplayName = root.optString("folderDisplayName")
            val totalDuration = root.optLong("totalDurationMs", 0L)
            val totalSize = root.optLong("totalSizeBytes", 0L)
            
            val tracksArr = root.optJSONArray("tracks") ?: JSONArray()
            
            // Favourites are read once for all tracks. The lock is reentrant, so this nested call
            // does not block.
            val favs = getFavoriteUris(context)
            val tracks = buildList {
                for (i in 0 until tracksArr.length()) {
                    val obj = tracksArr.getJSONObject(i)
                    val trackUriStr = obj.optString("uri")
                    // Entries without a URI are skipped rather than failing the whole load.
                    if (trackUriStr.isBlank()) continue
                    
                    val trackUri = Uri.parse(trackUriStr)
                    // Custom title and artist override the cached values. Each lookup recomputes
                    // the SHA-256 key for the track.
                    val customTitle = getCustomTitle(context, trackUriStr)
                    val customArtist = getCustomArtist(context, trackUriStr)
                    
                    add(LocalTrack(
                        title = customTitle ?: obj.optString("title"),
                        uri = trackUri,
                        mimeType = obj.optString("mimeType"),
                        sizeBytes = obj.optLong("sizeBytes", 0L),
                        artist = customArtist ?: obj.optString("artist"),
                        durationMs = obj.optLong("durationMs", 0L),
                        coverUri = obj.optString("coverUri"),
                        modifiedMs = obj.optLong("modifiedMs", 0L),
                        isFavorite = trackUriStr in favs,
                        folderName = obj.optString("folderName")
                    ))
                }
            }

            // The result reflects favourites and custom metadata as they are now, not as they were
            // at save time. Any exception in the block yields null.
            LocalMusicScanResult(
                folderUri = folderUri,
                folderDisplayName = folderDisplayName,
                tracks = tracks,
                totalDurationMs = totalDuration,
                totalSizeBytes = totalSize
            )
        }.getOrNull()
    }

    /** Удаляет весь кэш сканирования */
    fun clearAllScanCache(context: Context): Result<Unit> = synchronized(lock) {
        // The Result is a failure only if an exception is thrown; a false return from
        // deleteRecursively still counts as success. A save already queued on the writer thread
        // can recreate the directory afterwards.
        runCatching {
            val dir = File(context.cacheDir, "local_music_cache")
            if (dir.exists()) dir.deleteRecursively()
        }
    }
}
