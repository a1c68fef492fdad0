package ru.ralmeno.app

import android.content.Context
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Finds covers for local tracks that carry none, by artist and title, through the keyless iTunes
 * Search API, and keeps them as files under cacheDir. Every call that touches the network blocks,
 * so callers run it on IO or executor threads.
 *
 * A search that answered with no artwork is remembered on disk as a miss, so the preload does not
 * ask again on every screen open; a network failure is remembered only for this process, so the
 * cover is tried again after a restart.
 */
object OnlineCoverFetcher {

    private const val SEARCH_URL = "https://itunes.apple.com/search"
    private const val CACHE_DIR = "local_music_online_covers"
    private const val MAX_COVER_BYTES = 4L * 1024L * 1024L
    private const val CONNECT_TIMEOUT_MS = 8_000
    private const val READ_TIMEOUT_MS = 12_000

    /** The fallback artist LocalTrack shows for files without one; it names no real artist. */
    private const val PLACEHOLDER_ARTIST = "моя музыка"

    /** Told (artist, title, file) after a cover was downloaded; safe to add and remove from any thread. */
    val onCoverDownloadedListeners: MutableCollection<(String, String, File) -> Unit> = CopyOnWriteArraySet()

    private val sessionMisses: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val keyLocks = ConcurrentHashMap<String, Any>()

    /**
     * The normalised search key: lower case, bracketed notes such as "(feat. …)" or "[Remix]"
     * dropped, punctuation turned to spaces. Blank when the title or the artist is missing, because
     * a title alone too often finds someone else's song.
     */
    fun cleanQuery(artist: String, title: String): String {
        val cleanArtist = normalize(artist)
        val cleanTitle = normalize(title)
        if (cleanArtist.isBlank() || cleanTitle.isBlank() || cleanArtist == PLACEHOLDER_ARTIST) return ""
        return "$cleanArtist $cleanTitle"
    }

    fun getCachedOnlineCoverFile(context: Context, artist: String, title: String): File? {
        val query = cleanQuery(artist, title)
        if (query.isBlank()) return null
        return coverFile(context, query).takeIf { it.isFile && it.length() > 0L }
    }

    /** Returns the cached or newly downloaded cover, or null when none could be had. */
    fun fetchAndCacheCover(context: Context, artist: String, title: String): File? {
        val query = cleanQuery(artist, title)
        if (query.isBlank()) return null
        val appContext = context.applicationContext
        val downloaded = synchronized(keyLocks.getOrPut(query) { Any() }) {
            coverFile(appContext, query).takeIf { it.isFile && it.length() > 0L }?.let { return it }
            if (query in sessionMisses || missFile(appContext, query).exists()) return null
            download(appContext, query)
        } ?: return null
        onCoverDownloadedListeners.forEach { listener -> runCatching { listener(artist, title, downloaded) } }
        return downloaded
    }

    private fun download(context: Context, query: String): File? {
        val artworkUrl = try {
            searchArtworkUrl(query)
        } catch (_: Throwable) {
            sessionMisses.add(query)
            return null
        }
        if (artworkUrl == null) {
            runCatching { missFile(context, query).apply { parentFile?.mkdirs() }.writeText("") }
            return null
        }
        val bytes = runCatching { readBytes(artworkUrl) }.getOrNull()
        if (bytes == null || bytes.isEmpty()) {
            sessionMisses.add(query)
            return null
        }
        return runCatching {
            val target = coverFile(context, query)
            target.parentFile?.mkdirs()
            // Written beside and renamed, so a reader never sees half a file.
            val tmp = File(target.parentFile, "${target.name}.tmp")
            tmp.writeBytes(bytes)
            if (!tmp.renameTo(target)) {
                tmp.copyTo(target, overwrite = true)
                tmp.delete()
            }
            target
        }.getOrNull()
    }

    /** The first song's artwork at 600 px; the API's own link is the 100 px thumbnail. */
    private fun searchArtworkUrl(query: String): String? {
        val url = SEARCH_URL + "?media=music&entity=song&limit=1&term=" + URLEncoder.encode(query, "UTF-8")
        val body = readBytes(url)?.toString(Charsets.UTF_8) ?: throw IllegalStateException("no answer")
        val first = JSONObject(body).optJSONArray("results")?.optJSONObject(0) ?: return null
        val small = first.optString("artworkUrl100").takeIf { it.startsWith("https://") } ?: return null
        return small.replace("100x100bb", "600x600bb")
    }

    private fun readBytes(url: String): ByteArray? {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            instanceFollowRedirects = true
        }
        try {
            if (conn.responseCode !in 200..299) return null
            conn.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                var total = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    total += read
                    if (total > MAX_COVER_BYTES) return null
                    out.write(buffer, 0, read)
                }
                return out.toByteArray()
            }
        } finally {
            conn.disconnect()
        }
    }

    private fun normalize(value: String): String = value
        .lowercase(Locale.ROOT)
        .replace(Regex("[(\\[{].*?[)\\]}]"), " ")
        .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
        .trim()

    private fun coverFile(context: Context, query: String): File =
        File(File(context.cacheDir, CACHE_DIR), "${hash(query)}.jpg")

    private fun missFile(context: Context, query: String): File =
        File(File(context.cacheDir, CACHE_DIR), "${hash(query)}.miss")

    private fun hash(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
