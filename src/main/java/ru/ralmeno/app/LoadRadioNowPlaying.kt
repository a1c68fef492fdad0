/*
 * Fetches what the radio is playing now over HTTP on the IO dispatcher and maps the JSON reply
 * into a RadioNowPlaying. No default headers or token are sent. Any exception thrown while reading
 * or parsing becomes a failed result with the network_error code.
 */
package ru.ralmeno.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.ralmeno.app.ApiClient.RadioNowPlaying

suspend fun ApiClient.loadRadioNowPlayingRequest(): RadioNowPlaying = withContext(Dispatchers.IO) {
    val conn = (URL("https://radio.example/api/now-playing.php").openConnection() as HttpURLConnection).apply {
        connectTimeout = 7000
        readTimeout = 7000
        requestMethod = "GET"
        setRequestProperty("Accept", "application/json")
        setRequestProperty("X-Grind-App", "android")
    }

    try {
        val (_, json) = readJsonResponse(conn)
        // A missing ok field counts as failure. The server's error string is passed through, or
        // api_error if it has none.
        if (!json.optBoolean("ok", false)) {
            RadioNowPlaying(false, error = json.optString("error", "api_error"))
        } else {
            // The default is not blank, so a successful result always has a non-empty streamUrl
            // even when the reply has none.
            val streamUrl = absoluteRadioUrl(json.optString("stream_url", "")).ifBlank { "https://radio.example/" }
            // The cover field is preferred over cover_url, and startedAt is clamped so a negative
            // timestamp becomes 0.
            RadioNowPlaying(
                ok = true,
                title = json.optString("title", "").trim(),
                artist = json.optString("artist", "").trim(),
                coverUrl = absoluteRadioUrl(json.optString("cover", json.optString("cover_url", ""))),
                streamUrl = streamUrl,
                startedAt = json.optLong("started_at", 0L).coerceAtLeast(0L),
                error = ""
            )
        }
    } catch (e: Throwable) {
        RadioNowPlaying(false, error = "network_error")
    } finally {
        // Runs on the success, error and exception paths alike, so each call releases its
        // connection.
        conn.disconnect()
    }
}
