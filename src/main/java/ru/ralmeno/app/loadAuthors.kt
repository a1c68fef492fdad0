/*
 * Loads the author list from AUTHORS with default auth headers and maps each JSON entry to a
 * SearchArtist inside an AuthorsResult. Token clearing on failure and saving on success follow the
 * same expectedToken pattern as the other loaders. Any throwable becomes network_error.
 */
package ru.ralmeno.app

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ApiClient.loadAuthorsRequest(): ApiClient.AuthorsResult = withContext(Dispatchers.IO) {
    val url = URL(AUTHORS)
    var requestAuthToken = ""
    val conn = (url.openConnection() as HttpURLConnection).apply {
        connectTimeout = 12_000
        readTimeout = 12_000
        requestMethod = "GET"
        requestAuthToken = applyDefaultHeaders()
        setRequestProperty("X-Grind-App", "android")
    }

    try {
        val (code, json) = conn.readJsonResponse()
        if (!json.optBoolean("ok", false)) {
            if (shouldClearToken(code, json, requestAuthToken)) {
                clearToken(expectedToken = requestAuthToken)
            }
            ApiClient.AuthorsResult(false, error = json.optString("error", "api_error"))
        } else {
            saveResponseTokenIfPresent(json, requestAuthToken)
            val arr = json.optJSONArray("authors")
            val out = mutableListOf<ApiClient.SearchArtist>()
            // A missing authors array still yields ok with an empty list.
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects are skipped.
                    val item = arr.optJSONObject(i) ?: continue
                    val userId = item.optLong("id", 0L)
                    val artistProfileId = item.optLong("artist_profile_id", 0L)
                    // An entry survives if either id is positive. For example, id 0 with
                    // artist_profile_id 7 is kept, while both at 0 are dropped.
                    if (userId <= 0L && artistProfileId <= 0L) continue
                    // A blank avatar_url becomes an empty string, and a non-blank one is passed
                    // through absoluteUrl. A missing display_name falls back to a fixed
                    // placeholder, and a missing tracks_count falls back to 0.
                    out += ApiClient.SearchArtist(
                        id = userId,
                        artistProfileId = artistProfileId,
                        displayName = item.optString("display_name", "Автор"),
                        avatarUrl = item.optString("avatar_url", "").takeIf { it.isNotBlank() }?.let { absoluteUrl(it) }.orEmpty(),
                        tracksCount = item.optInt("tracks_count", 0),
                    )
                }
            }
            ApiClient.AuthorsResult(true, authors = out, error = "")
        }
    } catch (_: Throwable) {
        ApiClient.AuthorsResult(false, error = "network_error")
    } finally {
        conn.disconnect()
    }
}
