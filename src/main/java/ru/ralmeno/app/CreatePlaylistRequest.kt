/*
 * Sends a JSON create action with the trimmed title to the playlists endpoint and builds a
 * PlaylistActionResult from the reply. Any throwable while sending or reading becomes
 * network_error.
 */
package ru.ralmeno.app

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal suspend fun createPlaylistRequest(title: String): ApiClient.PlaylistActionResult {
    val body = JSONObject().apply {
        put("action", "create")
        put("title", title.trim())
    }

    var requestAuthToken = ""
    val conn = (URL(ApiClient.PLAYLISTS).openConnection() as HttpURLConnection).apply {
        connectTimeout = 12000
        readTimeout = 12000
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "application/json; charset=UTF-8")
        requestAuthToken = ApiClient.applyDefaultHeaders(this)
        setRequestProperty("X-Grind-App", "android")
    }

    return try {
        ApiClient.writeJsonBody(conn, body)
        val (code, json) = ApiClient.readJsonResponse(conn)
        // The token check runs on every reply, including ones where ok is true, unlike the album
        // and artist requests.
        if (ApiClient.shouldClearToken(code, json, requestAuthToken)) {
            ApiClient.clearToken(expectedToken = requestAuthToken)
        }
        // alreadyExists is always false here, and error defaults to an empty string when the reply
        // has none.
        ApiClient.PlaylistActionResult(
            ok = json.optBoolean("ok", false),
            playlist = json.optJSONObject("playlist")?.let(ApiClient::parsePlaylist),
            alreadyExists = false,
            error = json.optString("error", "")
        )
    } catch (e: Throwable) {
        ApiClient.PlaylistActionResult(false, null, false, "network_error")
    } finally {
        conn.disconnect()
    }
}
