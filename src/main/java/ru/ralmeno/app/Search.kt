/*
 * Runs a text search over GET and builds a SearchResult of artists and tracks from the JSON reply.
 * The query is normalized first, and too-short input returns too_short without a request. A non-ok
 * reply yields its error code after the token check. On ok, a returned token is saved and the
 * artists and tracks arrays are walked, skipping entries that are not objects. Any exception,
 * including JSON handling, returns network_error with the cleaned query.
 */
package ru.ralmeno.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ApiClient.searchRequest(query: String): ApiClient.SearchResult = withContext(Dispatchers.IO) {
    // Trims, collapses whitespace runs to one space and caps the result at 80 chars, so "  lo   fi
    // " becomes "lo fi".
    val clean = query.trim().replace(Regex("\\s+"), " ").take(80)
    // After cleaning, " a " has length 1 and stops here.
    if (clean.length < 2) return@withContext ApiClient.SearchResult(false, query = clean, error = "too_short")
    val url = SEARCH + "?q=" + URLEncoder.encode(clean, "UTF-8")
    val connection = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 12_000
        readTimeout = 12_000
        requestMethod = "GET"
    }
    val requestAuthToken = applyDefaultHeaders(connection)
    connection.setRequestProperty("X-Grind-App", "android")
    try {
        val (code, json) = readJsonResponse(connection)
        if (!json.optBoolean("ok", false)) {
            if (shouldClearToken(code, json, requestAuthToken)) clearToken(expectedToken = requestAuthToken)
            return@withContext ApiClient.SearchResult(false, query = clean, error = json.optString("error", "api_error"))
        } else {
            saveResponseTokenIfPresent(json, requestAuthToken)
        }
        val artistsArray = json.optJSONArray("artists")
        val artists = mutableListOf<ApiClient.SearchArtist>()
        if (artistsArray != null) {
            for (index in 0 until artistsArray.length()) {
                val item = artistsArray.optJSONObject(index) ?: continue
                val userId = item.optLong("id", 0)
                val artistProfileId = item.optLong("artist_profile_id", 0)
                // An entry is kept if either id is positive, and one with both ids zero or missing
                // is dropped.
                if (userId > 0 || artistProfileId > 0) {
                    // A blank avatar_url becomes an empty string, while a non-blank one goes
                    // through absoluteUrl.
                    artists.add(
                        ApiClient.SearchArtist(
                            id = userId,
                            artistProfileId = artistProfileId,
                            displayName = item.optString("display_name", "Автор"),
                            avatarUrl = item.optString("avatar_url", "").takeIf { it.isNotBlank() }?.let { absoluteUrl(it) } ?: "",
                            tracksCount = item.optInt("tracks_count", 0)
                        )
                    )
                }
            }
        }
        val tracksArray = json.optJSONArray("tracks")
        val tracks = mutableListOf<Track>()
        if (tracksArray != null) {
            for (index in 0 until tracksArray.length()) {
                val item = tracksArray.optJSONObject(index) ?: continue
                // Tracks for which parseTrack returns null are skipped.
                parseTrack(item)?.let { tracks.add(it) }
            }
        }
        // The query echoes the server's query field, falling back to the cleaned one.
        ApiClient.SearchResult(true, artists = artists, tracks = tracks, query = json.optString("query", clean), error = "")
    } catch (e: Throwable) {
        ApiClient.SearchResult(false, query = clean, error = "network_error")
    } finally {
        connection.disconnect()
    }
}
