/*
 * Sends an edit of one track as a multipart POST and turns the JSON reply into an EditTrackResult.
 * Only the track id is validated; the title, genre and coauthor are trimmed and sent even if
 * empty. After the fields and an optional cover are written, the reply decides the outcome. On
 * failure the token may be cleared. On success a token from the response may be saved, the page
 * cache is cleared and the track is parsed.
 */
package ru.ralmeno.app

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

// Редактирование своего трека: мультипарт-запрос с полями трека и необязательной обложкой.
suspend fun ApiClient.editMyTrackRequest(
    trackId: Long,
    title: String,
    genre: String,
    artistProfileId: Long,
    coauthorName: String,
    isPublic: Boolean,
    coverUri: Uri?,
    context: Context
): ApiClient.EditTrackResult = withContext(Dispatchers.IO) {
    val safeTrackId = trackId.coerceAtLeast(0)
    // A zero or negative id returns "bad_track_id" before any connection is opened.
    if (safeTrackId <= 0) return@withContext ApiClient.EditTrackResult(false, null, "bad_track_id")

    val boundary = "----RalmeNoAndroidEdit${System.currentTimeMillis().toString(16)}"
    val url = URL(ApiClient.EDIT_MY_TRACK)
    val conn = (url.openConnection() as HttpURLConnection)
    conn.connectTimeout = 16000
    // The read timeout is 70 s, 10 s longer than for album edits.
    conn.readTimeout = 70000
    conn.requestMethod = "POST"
    conn.doOutput = true
    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
    val tokenUsed = applyDefaultHeaders(conn)
    conn.setRequestProperty("X-Grind-App", "android")

    return@withContext try {
        conn.outputStream.use { out ->
            multipartWriteText(out, boundary, "track_id", safeTrackId.toString())
            multipartWriteText(out, boundary, "title", title.trim())
            multipartWriteText(out, boundary, "genre", genre.trim())
            // A negative artist profile id is sent as "0".
            multipartWriteText(out, boundary, "artist_profile_id", artistProfileId.coerceAtLeast(0).toString())
            multipartWriteText(out, boundary, "coauthor_name", coauthorName.trim())
            multipartWriteText(out, boundary, "is_public", if (isPublic) "1" else "0")
            // Without a Uri the cover part is omitted entirely.
            if (coverUri != null) {
                multipartWriteFile(context, out, boundary, "cover", coverUri, "cover.webp", "image/webp")
            }
            out.write("--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            out.flush()
        }

        val response = readJsonResponse(conn)
        val code = response.first
        val json = response.second
        if (!json.optBoolean("ok", false)) {
            if (shouldClearToken(code, json, tokenUsed)) clearToken(expectedToken = tokenUsed)
            return@withContext ApiClient.EditTrackResult(false, null, json.optString("error", "edit_failed"))
        }
        // tokenUsed is passed along with the JSON so saveResponseTokenIfPresent can compare
        // against the token that was sent.
        saveResponseTokenIfPresent(json, tokenUsed)
        PageMemoryCache.clear()
        // If the reply has no "track" object, the result is still a success with a null track.
        val track = json.optJSONObject("track")?.let { parseTrack(it) }
        ApiClient.EditTrackResult(true, track, "")
    } catch (_: Throwable) {
        // Any throwable, including parse errors, is reported as "network_error".
        ApiClient.EditTrackResult(false, null, "network_error")
    } finally {
        conn.disconnect()
    }
}
