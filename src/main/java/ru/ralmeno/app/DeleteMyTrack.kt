/*
 * Asks the server, through an authenticated form POST, to delete one track and turns the reply
 * into a DeleteTrackResult. The id is checked before any connection opens, then the body is
 * written and readJsonResponse returns the status code and JSON. A reply without ok true may clear
 * the stored token, a success empties PageMemoryCache, and any thrown error becomes network_error.
 */
package ru.ralmeno.app

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

internal suspend fun ApiClient.deleteMyTrackRequest(trackId: Long): ApiClient.DeleteTrackResult {
    val safeTrackId = trackId.coerceAtLeast(0L)
    if (safeTrackId <= 0L) return ApiClient.DeleteTrackResult(false, error = "bad_track_id")

    val body = "track_id=${URLEncoder.encode(safeTrackId.toString(), "UTF-8")}"
    val conn = URL(ApiClient.DELETE_MY_TRACK).openConnection() as HttpURLConnection
    conn.connectTimeout = 14000
    conn.readTimeout = 20000
    conn.requestMethod = "POST"
    conn.doOutput = true
    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
    val sentToken = applyDefaultHeaders(conn)
    conn.setRequestProperty("X-Grind-App", "android")

    return try {
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use {
            it.write(body)
            it.flush()
        }
        val (code, json) = readJsonResponse(conn)
        if (!json.optBoolean("ok", false)) {
            if (shouldClearToken(code, json, sentToken)) clearToken(expectedToken = sentToken)
            val errorCode = json.optString("error", "delete_failed")
            ApiClient.DeleteTrackResult(false, error = errorCode)
        } else {
            PageMemoryCache.clear()
            // The result carries the server's track_id when the reply has one, else the id that
            // was sent; sending 42 with no track_id in the reply yields 42.
            ApiClient.DeleteTrackResult(true, json.optLong("track_id", safeTrackId), "")
        }
    } catch (_: Throwable) {
        ApiClient.DeleteTrackResult(false, error = "network_error")
    } finally {
        conn.disconnect()
    }
}
