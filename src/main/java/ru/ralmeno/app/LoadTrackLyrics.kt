/*
 * Loads the lyrics and rights details for one track from TRACK_LYRICS on the IO dispatcher,
 * sending the client's default headers. A failed reply may clear the token this request sent, when
 * shouldClearToken agrees. Successful replies are read field by field with defaults.
 */
package ru.ralmeno.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.ralmeno.app.ApiClient.TrackLyricsResult

suspend fun ApiClient.loadTrackLyricsRequest(trackId: Long): TrackLyricsResult = withContext(Dispatchers.IO) {
    // Zero or negative IDs return bad_track_id before any connection is opened.
    val safeId = trackId.takeIf { it > 0L } ?: return@withContext TrackLyricsResult(ok = false, error = "bad_track_id")
    // A positive Long prints as plain digits, so encoding leaves it unchanged.
    val url = URL(TRACK_LYRICS + "?track_id=" + URLEncoder.encode(safeId.toString(), "UTF-8"))
    val conn = (url.openConnection() as HttpURLConnection).apply {
        connectTimeout = 12000
        readTimeout = 16000
        requestMethod = "GET"
    }
    // The token this request sent is kept so that the later shouldClearToken and clearToken calls
    // refer to that same token.
    val usedToken = applyDefaultHeaders(conn)
    // Set after applyDefaultHeaders, so this value replaces any X-Grind-App header that call may
    // have set.
    conn.setRequestProperty("X-Grind-App", "android")
    try {
        val (code, json) = readJsonResponse(conn)
        if (!json.optBoolean("ok", false)) {
            // The token check happens only on failure, so a successful reply never clears the
            // token here.
            if (shouldClearToken(code, json, usedToken)) clearToken(expectedToken = usedToken)
            TrackLyricsResult(false, error = json.optString("error", "lyrics_failed"))
        } else {
            // Falls back to the requested ID when track_id is absent. showRights defaults to true,
            // so rights are shown unless the server turns them off.
            TrackLyricsResult(
                ok = true,
                trackId = json.optLong("track_id", safeId),
                title = json.optString("title", ""),
                artist = json.optString("artist", ""),
                hasLyrics = json.optBoolean("has_lyrics", false),
                lyrics = json.optString("lyrics", ""),
                showRights = json.optBoolean("show_rights", true),
                rightsNotice = json.optString("rights_notice", ""),
                rightsOwner = json.optString("rights_owner", ""),
                error = ""
            )
        }
    } catch (e: Throwable) {
        TrackLyricsResult(false, error = "network_error")
    } finally {
        conn.disconnect()
    }
}
