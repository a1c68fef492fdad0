/*
 * Posts a JSON body to the playlists endpoint on the IO dispatcher and turns the JSON reply into a
 * PlaylistActionResult. Headers are set first, then the body is written and the reply read, and
 * the token check runs before the result is built. Any Throwable in that sequence becomes
 * network_error, and the connection is disconnected in finally.
 */
package ru.ralmeno.app

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun ApiClient.postPlaylistAction(body: JSONObject): ApiClient.PlaylistActionResult =
    withContext(Dispatchers.IO) {
        val conn = (URL(PLAYLISTS).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 12_000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        }
        // The token sent with this request is kept so that shouldClearToken and clearToken are
        // given that exact token.
        val requestAuthToken = applyDefaultHeaders(conn)
        conn.setRequestProperty("X-Grind-App", "android")

        try {
            writeJsonBody(conn, body)
            val (code, json) = readJsonResponse(conn)
            if (shouldClearToken(code, json, requestAuthToken)) {
                clearToken(expectedToken = requestAuthToken)
            }
            ApiClient.PlaylistActionResult(
                ok = json.optBoolean("ok", false),
                playlist = json.optJSONObject("playlist")?.let { parsePlaylist(it) },
                alreadyExists = json.optBoolean("already_exists", false),
                error = json.optString("error", ""),
            )
        } catch (_: Throwable) {
            // Failures in writing, reading or building the result all map to this same error.
            ApiClient.PlaylistActionResult(ok = false, error = "network_error")
        } finally {
            conn.disconnect()
        }
    }
