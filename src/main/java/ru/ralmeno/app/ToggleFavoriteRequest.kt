/*
 * Sends a form-encoded POST that toggles a track's favorite state and turns the JSON reply into a
 * FavoriteResult. The token set by applyDefaultHeaders is kept so that a rejected request clears
 * only that same token, and any thrown failure becomes a network_error result.
 */
package ru.ralmeno.app

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

internal suspend fun toggleFavoriteRequest(trackId: Long): ApiClient.FavoriteResult {
        val body = "track_id=${URLEncoder.encode(trackId.toString(), "UTF-8")}"
        // Holds the token this request was sent with, so clearToken below is told which token to
        // expect rather than whatever token is current later.
        var requestAuthToken = ""

        val conn = (URL(ApiClient.FAVORITE_TOGGLE).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12000
            readTimeout = 12000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            requestAuthToken = ApiClient.applyDefaultHeaders(this)
            setRequestProperty("X-Grind-App", "android")
        }

        return try {
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }
            val (code, json) = ApiClient.readJsonResponse(conn)
            if (ApiClient.shouldClearToken(code, json, requestAuthToken)) {
                ApiClient.clearToken(expectedToken = requestAuthToken)
            }
            ApiClient.FavoriteResult(
                ok = json.optBoolean("ok", false),
                isFavorite = json.optBoolean("is_favorite", false),
                favoritesCount = json.optInt("favorites_count", 0),
                error = json.optString("error", "")
            )
        } catch (_: Throwable) {
            // Any exception while writing the body or reading the reply is reported as
            // network_error, with isFavorite false and a count of 0.
            ApiClient.FavoriteResult(false, false, 0, "network_error")
        } finally {
            conn.disconnect()
        }
}
