/*
 * Moves one of the owner's tracks into an album with a form-encoded POST on the IO dispatcher. The
 * ids are checked and encoded before any connection opens. The reply is read as JSON: a rejection
 * may clear the token this request carried, and a success empties PageMemoryCache and returns the
 * ids.
 */
package ru.ralmeno.app

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Переносит трек владельца в выбранный альбом. form: track_id, album_id.
 */
suspend fun moveMyTrackToAlbumRequest(trackId: Long, albumId: Long): ApiClient.MoveTrackAlbumResult = withContext(Dispatchers.IO) {
    // Negative ids become 0, so trackId -3 fails as bad_track_id. An albumId of -5 is sent as
    // album_id=0, because only the track id is rejected.
    val safeTrackId = trackId.coerceAtLeast(0L)
    val safeAlbumId = albumId.coerceAtLeast(0L)
    if (safeTrackId <= 0L) {
        return@withContext ApiClient.MoveTrackAlbumResult(false, error = "bad_track_id")
    }
    val body = "track_id=" + URLEncoder.encode(safeTrackId.toString(), "UTF-8") +
        "&album_id=" + URLEncoder.encode(safeAlbumId.toString(), "UTF-8")

    var requestAuthToken = ""
    val conn = (URL(ApiClient.MOVE_MY_TRACK_ALBUM).openConnection() as HttpURLConnection)
    conn.connectTimeout = 14000
    conn.readTimeout = 22000
    conn.requestMethod = "POST"
    conn.doOutput = true
    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")

    requestAuthToken = ApiClient.applyDefaultHeaders(conn)
    conn.setRequestProperty("X-Grind-App", "android")
    try {
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it ->
            it.write(body)
            it.flush()
        }

        val (code, json) = ApiClient.readJsonResponse(conn)
        if (!json.optBoolean("ok", false)) {
            if (ApiClient.shouldClearToken(code, json, requestAuthToken)) {
                ApiClient.clearToken(expectedToken = requestAuthToken)
            }
            return@withContext ApiClient.MoveTrackAlbumResult(
                ok = false,
                error = json.optString("error", "move_failed"),
            )
        }

        // Reached only after an ok reply, so failed moves leave the cache as it was.
        PageMemoryCache.clear()

        return@withContext ApiClient.MoveTrackAlbumResult(
            ok = true,
            trackId = json.optLong("track_id", safeTrackId),
            albumId = json.optLong("album_id", safeAlbumId),
            error = "",
        )
    } catch (_: Throwable) {
        // A failure while writing the body also ends up here and leaves the token in place.
        return@withContext ApiClient.MoveTrackAlbumResult(false, error = "network_error")
    } finally {
        conn.disconnect()
    }
}
