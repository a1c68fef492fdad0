/*
 * Loads one playlist and its tracks from the playlists endpoint on the IO dispatcher and returns a
 * PlaylistTracksResult. Bad ids are rejected before any network call. Otherwise the GET reply's ok
 * flag chooses between the server's error code and a result built from the playlist object and the
 * items array, after any returned token is saved.
 */
package ru.ralmeno.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadPlaylistTracksPage(playlistId: Long): ApiClient.PlaylistTracksResult = withContext(Dispatchers.IO) {
    // Negative ids are coerced to 0, so -5 and 0 both fail the next check as invalid_request.
    val safeId = playlistId.coerceAtLeast(0L)
    if (safeId <= 0L) return@withContext ApiClient.PlaylistTracksResult(false, error = "invalid_request")

    val encodedId = URLEncoder.encode(safeId.toString(), "UTF-8")
    val connection = (URL("${ApiClient.PLAYLISTS}?action=tracks&id=$encodedId")
        .openConnection() as HttpURLConnection).apply {
        connectTimeout = 12_000
        readTimeout = 12_000
        requestMethod = "GET"
    }
    val requestToken = ApiClient.applyDefaultHeaders(connection)
    connection.setRequestProperty("X-Grind-App", "android")
    runCatching {
        try {
            val (code, json) = ApiClient.readJsonResponse(connection)
            if (!json.optBoolean("ok", false)) {
                if (ApiClient.shouldClearToken(code, json, requestToken)) ApiClient.clearToken(expectedToken = requestToken)
                return@runCatching ApiClient.PlaylistTracksResult(false, error = json.optString("error", "api_error"))
            }

            ApiClient.saveResponseTokenIfPresent(json, requestToken)
            // Stays null when the reply has no playlist object.
            val playlist = json.optJSONObject("playlist")?.let(ApiClient::parsePlaylist)
            val itemsRaw = json.optJSONArray("items")
            val items = ArrayList<Track>()
            if (itemsRaw != null) {
                for (i in 0 until itemsRaw.length()) {
                    // Entries that are not objects, or that parseTrack maps to null, are skipped,
                    // so the list can be shorter than the array; a missing items array gives an
                    // empty list.
                    itemsRaw.optJSONObject(i)?.let(ApiClient::parseTrack)?.let(items::add)
                }
            }

            ApiClient.PlaylistTracksResult(true, playlist = playlist, tracks = items, error = "")
        } finally {
            connection.disconnect()
        }
    }.getOrElse {
        ApiClient.PlaylistTracksResult(false, error = "network_error")
    }
}
