/*
 * Fetches one page of tracks for a section, with an optional genre filter, after normalizing the
 * paging inputs. A failed reply yields an empty page with an error code and may clear the token
 * that was sent. A successful reply first saves any token it carries. Its items are then parsed,
 * and entries that parseTrack rejects are skipped.
 */
package ru.ralmeno.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.ralmeno.app.ApiClient.TracksPage

suspend fun ApiClient.loadTracksPage(limit: Int, offset: Int, genres: List<String>, section: String): TracksPage = withContext(Dispatchers.IO) {
    // Clamped to 1..50, so 0 becomes 1 and 200 becomes 50. A negative offset becomes 0.
    val safeLimit = limit.coerceIn(1, 50)
    val safeOffset = offset.coerceAtLeast(0)
    // Entries are trimmed, blanks are dropped, duplicates keep their first occurrence, and at most
    // 12 are kept. For example, [" rock", "rock", ""] becomes [rock].
    val safeGenres = genres.mapNotNull { it.trim().takeIf { item -> item.isNotBlank() } }
        .distinct()
        .take(12)
    // The joined list is encoded as one value, so each comma is sent as %2C. When no genres
    // remain, the parameter is left out entirely.
    val genresParam = if (safeGenres.isEmpty()) "" else "&genres=" + URLEncoder.encode(safeGenres.joinToString(","), "UTF-8")
    val url = URL(BASE + "?section=" + URLEncoder.encode(section, "UTF-8") + "&limit=$safeLimit&offset=$safeOffset$genresParam")
    val conn = (url.openConnection() as HttpURLConnection).apply {
        connectTimeout = 12000
        readTimeout = 12000
        requestMethod = "GET"
    }

    val usedToken = applyDefaultHeaders(conn)
    try {
        val (code, json) = readJsonResponse(conn)
        if (!json.optBoolean("ok")) {
            if (shouldClearToken(code, json, usedToken)) {
                clearToken(expectedToken = usedToken)
            }

            // This early return skips saveResponseTokenIfPresent, so a token in a failed reply is
            // never stored.
            return@withContext TracksPage(
                items = emptyList(),
                hasMore = false,
                error = json.optString("error", "api_error")
            )
        }

        saveResponseTokenIfPresent(json, usedToken)

        val arr = json.optJSONArray("items")
        val items = ArrayList<Track>()

        if (arr != null) {
            for (i in 0 until arr.length()) {
                // Non-object entries and those parseTrack returns null for are skipped, so items
                // can be shorter than the array.
                val obj = arr.optJSONObject(i) ?: continue
                val track = ApiClient.parseTrack(obj) ?: continue
                items += track
            }
        }

        TracksPage(
            items = items,
            hasMore = json.optBoolean("has_more", items.size >= safeLimit),
            error = "",
            pageVersion = json.optString("page_version", "")
        )
    } catch (e: Throwable) {
        TracksPage(
            items = emptyList(),
            hasMore = false,
            error = "network_error"
        )
    } finally {
        conn.disconnect()
    }
}
