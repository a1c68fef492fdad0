/*
 * Creates an album by posting a multipart form with the trimmed title, artist profile id, a public
 * flag and an optional WebP cover. The JSON reply becomes an AlbumActionResult. A blank title
 * returns bad_title before any connection opens. A failed reply may clear the auth token, and a
 * successful one empties the page memory cache.
 */
package ru.ralmeno.app

import android.content.Context
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun createMyAlbumRequest(
    title: String,
    artistProfileId: Long,
    isPublic: Boolean,
    coverUri: Uri?,
    context: Context
): ApiClient.AlbumActionResult {
    val cleanTitle = title.trim()
    if (cleanTitle.isBlank()) return ApiClient.AlbumActionResult(false, null, "bad_title")

    // Hex of the current millis gives each call its own boundary: for example, 255 ms gives the
    // suffix ff.
    val boundary = "----RalmeNoAndroidAlbum${System.currentTimeMillis().toString(16)}"
    var requestAuthToken = ""
    val conn = (URL(ApiClient.CREATE_MY_ALBUM).openConnection() as HttpURLConnection).apply {
        connectTimeout = 16000
        readTimeout = 60000
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        // Keeps the token this request was sent with, so the failure path checks and clears
        // against that exact value.
        requestAuthToken = ApiClient.applyDefaultHeaders(this)
        setRequestProperty("X-Grind-App", "android")
    }

    return try {
        conn.outputStream.use { out ->
            ApiClient.multipartWriteText(out, boundary, "title", cleanTitle)
            // A negative id is sent as 0 rather than rejected here.
            ApiClient.multipartWriteText(out, boundary, "artist_profile_id", artistProfileId.coerceAtLeast(0L).toString())
            ApiClient.multipartWriteText(out, boundary, "is_public", if (isPublic) "1" else "0")
            if (coverUri != null) {
                ApiClient.multipartWriteFile(context, out, boundary, "cover", coverUri, "album.webp", "image/webp")
            }
            // The closing delimiter must follow the last part, so it comes after the optional
            // cover.
            out.write("--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            out.flush()
        }

        val (code, json) = ApiClient.readJsonResponse(conn)
        if (!json.optBoolean("ok", false)) {
            if (ApiClient.shouldClearToken(code, json, requestAuthToken)) {
                ApiClient.clearToken(expectedToken = requestAuthToken)
            }
            return ApiClient.AlbumActionResult(false, null, json.optString("error", "album_create_failed"))
        }
        PageMemoryCache.clear()
        val a = json.optJSONObject("album")
        // A blank cover_url stays empty instead of going through absoluteUrl. A missing album
        // object still gives a successful result with a null album.
        ApiClient.AlbumActionResult(true, if (a == null) null else ApiClient.Album(a.optLong("id"), a.optString("title", cleanTitle), a.optString("cover_url", "").takeIf { it.isNotBlank() }?.let(ApiClient::absoluteUrl).orEmpty(), a.optInt("tracks_count", 0), a.optBoolean("is_public", true)), "")
    } catch (e: Throwable) {
        // Any throwable, including a malformed reply, maps to network_error. The finally block
        // still disconnects, even after the early return above.
        ApiClient.AlbumActionResult(false, null, "network_error")
    } finally {
        conn.disconnect()
    }
}
