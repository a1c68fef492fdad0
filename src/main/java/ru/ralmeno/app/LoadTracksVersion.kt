/*
 * Asks the API for the current version string of one page of tracks in a section, optionally
 * filtered by genres, and wraps the outcome in ApiClient.PageVersionResult. Inputs are clamped and
 * URL-encoded into a GET query. The token returned by ApiClient.applyDefaultHeaders is kept so
 * that a failed response can clear exactly that token.
 */
package ru.ralmeno.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

internal suspend fun loadTracksVersionPage(limit: Int, offset: Int, genres: List<String>, section: String): ApiClient.PageVersionResult {
        // Out-of-range values are clamped rather than rejected, e.g. limit 200 becomes 50 and
        // offset -3 becomes 0.
        val safeLimit = limit.coerceIn(1, 50)
        val safeOffset = offset.coerceAtLeast(0)
        // For example, [" rock", "rock", ""] becomes ["rock"]; at most 12 genres are sent.
        val safeGenres = genres
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .take(12)
        val genresQuery = if (safeGenres.isEmpty()) {
            ""
        } else {
            "&genres=" + URLEncoder.encode(safeGenres.joinToString(","), "UTF-8")
        }
        val versionPage = ApiClient.BASE +
            "?mode=version&section=" + URLEncoder.encode(section, "UTF-8") +
            "&limit=$safeLimit&offset=$safeOffset$genresQuery"
        val url = URL(versionPage)
        val conn = (url.openConnection() as HttpURLConnection)
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        conn.requestMethod = "GET"
        val requestAuthToken = ApiClient.applyDefaultHeaders(conn)

        return try {
            val (code, json) = ApiClient.readJsonResponse(conn)
            if (!json.optBoolean("ok")) {
                // The token sent with this request is passed as expectedToken instead of clearing
                // whatever token is stored.
                if (ApiClient.shouldClearToken(code, json, requestAuthToken)) ApiClient.clearToken(expectedToken = requestAuthToken)
                ApiClient.PageVersionResult(false, error = json.optString("error", "api_error"))
            } else {
                ApiClient.PageVersionResult(true, json.optString("page_version", ""), "")
            }
        } catch (_: Throwable) {
            // Any throwable, including a malformed JSON body, is reported as network_error.
            ApiClient.PageVersionResult(false, error = "network_error")
        } finally {
            conn.disconnect()
        }
    }
