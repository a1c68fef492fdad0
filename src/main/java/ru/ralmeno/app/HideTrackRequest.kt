/*
 * Sends a form-encoded POST asking the server to hide one track and turns the JSON reply into a
 * HiddenTrackResult. The connection gets timeouts and default headers, and the token that
 * applyDefaultHeaders returns is kept for the later token check. Any exception, including a failed
 * write or parse, yields a result with ok false and error network_error. The connection is
 * disconnected in every case.
 */
package ru.ralmeno.app

import java.io.OutputStreamWriter

import kotlin.text.Charsets

internal suspend fun hideTrackRequest(trackId: Long): ApiClient.HiddenTrackResult {
    val body = "track_id=" + java.net.URLEncoder.encode(trackId.toString(), "UTF-8") +
        "&action=" + java.net.URLEncoder.encode("hide", "UTF-8")

    val conn = (java.net.URL(ApiClient.HIDDEN_TRACK_TOGGLE).openConnection() as java.net.HttpURLConnection).apply {
        connectTimeout = 12_000
        readTimeout = 12_000
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
    }
    val tokenUsedForRequest = ApiClient.applyDefaultHeaders(conn)
    conn.setRequestProperty("X-Grind-App", "android")

    return try {
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }
        val response = ApiClient.readJsonResponse(conn)
        val json = response.second
        // Clears the stored token when shouldClearToken judges the first element of the response
        // pair and the body call for it, passing the token this request sent.
        if (ApiClient.shouldClearToken(response.first, json, tokenUsedForRequest)) {
            ApiClient.clearToken(expectedToken = tokenUsedForRequest)
        }
        ApiClient.HiddenTrackResult(
            ok = json.optBoolean("ok", false),
            trackId = json.optLong("track_id", trackId),
            hidden = json.optBoolean("hidden", false),
            error = json.optString("error", "")
        )
    } catch (e: Throwable) {
        ApiClient.HiddenTrackResult(false, trackId, false, "network_error")
    } finally {
        conn.disconnect()
    }
}
