/*
 * Asks the server, through an authenticated form POST, to delete one album and turns the reply
 * into an AlbumActionResult. The id is checked before any connection opens, then the body is
 * written and readJsonResponse returns the status code and JSON. A reply without ok true may clear
 * the stored token, a success empties PageMemoryCache, and any thrown error becomes network_error.
 */
package ru.ralmeno.app

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

internal suspend fun ApiClient.deleteMyAlbumRequest(albumId: Long): ApiClient.AlbumActionResult {
    // Negative ids clamp to 0, so zero and negative ids both return bad_album_id without sending a
    // request.
    val safeAlbumId = albumId.coerceAtLeast(0L)
    if (safeAlbumId <= 0L) return ApiClient.AlbumActionResult(false, error = "bad_album_id")

    val body = "album_id=${URLEncoder.encode(safeAlbumId.toString(), "UTF-8")}"
    val conn = URL(ApiClient.DELETE_MY_ALBUM).openConnection() as HttpURLConnection
    conn.connectTimeout = 14000
    conn.readTimeout = 22000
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
            val errorCode = json.optString("error", "album_delete_failed")
            ApiClient.AlbumActionResult(false, error = errorCode)
        } else {
            PageMemoryCache.clear()
            ApiClient.AlbumActionResult(true, error = "")
        }
    } catch (_: Throwable) {
        ApiClient.AlbumActionResult(false, error = "network_error")
    } finally {
        conn.disconnect()
    }
}
