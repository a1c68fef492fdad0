/*
 * Sends an edit of one album as a multipart POST and turns the JSON reply into an
 * AlbumActionResult. The id and title are checked before any connection is opened. The text
 * fields, an optional cover and the closing boundary are written in that order, then the reply is
 * read through readJsonResponse. On failure the token may be cleared. On success the page cache is
 * emptied and an Album is built, using the request values as fallbacks. The connection is
 * disconnected in finally.
 */
package ru.ralmeno.app

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

// Редактирование своего альбома: мультипарт-запрос с названием, приватностью и необязательной обложкой.
suspend fun ApiClient.editMyAlbumRequest(albumId: Long, title: String, isPublic: Boolean, coverUri: Uri?, context: Context): ApiClient.AlbumActionResult = withContext(Dispatchers.IO) {
    // coerceAtLeast turns negative ids into 0, so the single check below rejects both. For
    // example, -5 becomes 0 and returns "bad_album_id".
    val safeAlbumId = albumId.coerceAtLeast(0)
    val cleanTitle = title.trim()
    if (safeAlbumId <= 0) return@withContext ApiClient.AlbumActionResult(false, null, "bad_album_id")
    if (cleanTitle.isBlank()) return@withContext ApiClient.AlbumActionResult(false, null, "bad_title")
    // The boundary is the current time in hex, and the same string must delimit every part and the
    // closing marker.
    val boundary = "----RalmeNoAndroidAlbumEdit${System.currentTimeMillis().toString(16)}"
    val url = URL(ApiClient.EDIT_MY_ALBUM)
    val conn = (url.openConnection() as HttpURLConnection)
    conn.connectTimeout = 16000
    conn.readTimeout = 60000
    conn.requestMethod = "POST"
    conn.doOutput = true
    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
    // The token sent with the request is kept so the failure branch can pass it to
    // shouldClearToken and clearToken.
    val tokenUsed = applyDefaultHeaders(conn)
    conn.setRequestProperty("X-Grind-App", "android")
    return@withContext try {
        conn.outputStream.use { out ->
            multipartWriteText(out, boundary, "album_id", safeAlbumId.toString())
            multipartWriteText(out, boundary, "title", cleanTitle)
            multipartWriteText(out, boundary, "is_public", if (isPublic) "1" else "0")
            if (coverUri != null) multipartWriteFile(context, out, boundary, "cover", coverUri, "album.webp", "image/webp")
            // The closing delimiter carries two trailing dashes after the boundary, ending the
            // multipart body.
            out.write("--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            out.flush()
        }
        val response = readJsonResponse(conn)
        val code = response.first
        val json = response.second
        // A reply without "ok" counts as failure, and the server's "error" text is returned when
        // present.
        if (!json.optBoolean("ok", false)) {
            if (shouldClearToken(code, json, tokenUsed)) clearToken(expectedToken = tokenUsed)
            return@withContext ApiClient.AlbumActionResult(false, null, json.optString("error", "album_edit_failed"))
        }
        PageMemoryCache.clear()
        val obj = json.optJSONObject("album")
        // A success reply without an "album" object still returns success, with a null album.
        val album = if (obj == null) null else ApiClient.Album(
            id = obj.optLong("id", safeAlbumId),
            title = obj.optString("title", cleanTitle),
            coverUrl = obj.optString("cover_url", "").let { if (it.isBlank()) "" else absoluteUrl(it) },
            tracksCount = obj.optInt("tracks_count", 0),
            isPublic = obj.optBoolean("is_public", isPublic)
        )
        ApiClient.AlbumActionResult(true, album, "")
    } catch (_: Throwable) {
        ApiClient.AlbumActionResult(false, null, "network_error")
    } finally {
        conn.disconnect()
    }
}
