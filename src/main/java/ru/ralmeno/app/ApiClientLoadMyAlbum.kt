/*
 * Loads one album page from MY_PAGE with action=album and the URL-encoded id on the IO dispatcher,
 * and maps the JSON to an AlbumPageResult. The token sent is captured, then given to
 * shouldClearToken and clearToken on a failed reply and to saveResponseTokenIfPresent on success.
 * The album object, track list and user are read separately from the reply. Any throwable yields
 * network_error, and the connection is disconnected in finally.
 */
package ru.ralmeno.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ApiClient.loadMyAlbumRequest(albumId: Long): ApiClient.AlbumPageResult = withContext(Dispatchers.IO) {
    // Token sent with this request; decides whether it may be cleared or replaced afterwards.
    var requestAuthToken = ""
    val conn = (URL("$MY_PAGE?action=album&id=" + URLEncoder.encode(albumId.toString(), "UTF-8")).openConnection() as HttpURLConnection).apply {
        connectTimeout = 12000
        readTimeout = 12000
        requestMethod = "GET"
        requestAuthToken = applyDefaultHeaders(this)
        setRequestProperty("X-Grind-App", "android")
    }
    return@withContext try {
        val result = readJsonResponse(conn)
        val json = result.second
        if (!json.optBoolean("ok")) {
            if (shouldClearToken(result.first, json, requestAuthToken)) {
                clearToken(expectedToken = requestAuthToken)
            }
            ApiClient.AlbumPageResult(ok = false, error = json.optString("error", "api_error"))
        } else {
            saveResponseTokenIfPresent(json, requestAuthToken)
            val albumObj = json.optJSONObject("album")
            // album stays null when the reply has no album object; a blank cover_url stays empty
            // instead of being passed to absoluteUrl.
            val album = albumObj?.let {
                ApiClient.Album(
                    id = it.optLong("id"),
                    title = it.optString("title", "Альбом"),
                    coverUrl = it.optString("cover_url", "").let { raw -> if (raw.isBlank()) "" else absoluteUrl(raw) },
                    tracksCount = it.optInt("tracks_count", 0),
                    isPublic = it.optBoolean("is_public", true)
                )
            }
            val arr = json.optJSONArray("tracks")
            val tracks = ArrayList<Track>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    // Entries that are not objects, or that parseTrack returns null for, are left
                    // out of tracks.
                    parseTrack(obj)?.let(tracks::add)
                }
            }
            // The user is parsed from the whole reply rather than from a nested object, and
            // pageVersion is empty when the server sends none.
            ApiClient.AlbumPageResult(
                ok = true,
                user = parseUser(json),
                album = album,
                tracks = tracks,
                error = "",
                pageVersion = json.optString("page_version", "")
            )
        }
    } catch (_: Throwable) {
        ApiClient.AlbumPageResult(ok = false, error = "network_error")
    } finally {
        conn.disconnect()
    }
}
