/*
 * Uploads a contest track as a multipart POST: text fields, the MP3 and an optional cover are
 * streamed to the contest upload endpoint, while written byte counts drive a throttled progress
 * callback. The JSON reply decides the result: a failure may clear the stored token, and success
 * clears PageMemoryCache and returns the new track's identifiers. Any exception thrown along the
 * way becomes a network_error result, and the connection is disconnected whatever the outcome.
 */
package ru.ralmeno.app

import android.content.Context
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun uploadContestTrackRequest(
    context: Context,
    trackUri: Uri,
    coverUri: Uri?,
    onProgress: ((percent: Int, uploadedBytes: Long, totalBytes: Long) -> Unit)? = null,
    title: String,
    lyrics: String,
    sunoUrl: String
): ApiClient.UploadTrackResult {
    val boundary = "----RalmeNoAndroidContest${System.currentTimeMillis().toString(16)}"
    val conn = (URL(ApiClient.UPLOAD_CONTEST_TRACK).openConnection() as HttpURLConnection).apply {
        connectTimeout = 20000
        readTimeout = 90000
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
    }
    val requestToken = ApiClient.applyDefaultHeaders(conn)
    conn.setRequestProperty("X-Grind-App", "android")
    val mp3Size = ApiClient.queryUriSize(context, trackUri)
    val coverSize = if (coverUri != null) ApiClient.queryUriSize(context, coverUri) else 0L
    // The floor of 1 keeps the percent division from dividing by zero when both queried sizes sum
    // to 0 or less.
    val totalBytes = (mp3Size + coverSize).coerceAtLeast(1L)
    var uploadedBytes = 0L
    var lastPercent = -1
    // Progress stays below 100 until the whole request body has been written.
    val emitProgress: (Int) -> Unit = { bytes ->
        uploadedBytes += bytes.toLong()
        val percent = ((uploadedBytes * 100) / totalBytes).toInt().coerceIn(0, 99)
        if (percent != lastPercent) {
            // The callback fires only when the whole percent changes; for example, 1,500,000 of
            // 3,000,000 bytes gives 50, and later chunks stay silent until 51.
            lastPercent = percent
            onProgress?.invoke(percent, uploadedBytes, totalBytes)
        }
    }
    return runCatching {
        conn.outputStream.use { os ->
            ApiClient.multipartWriteText(os, boundary, "title", title.trim())
            val lyricsText = lyrics.trim()
            // Lyrics and the Suno link are omitted from the body when they are blank after
            // trimming.
            if (lyricsText.isNotEmpty()) {
                ApiClient.multipartWriteText(os, boundary, "lyrics", lyricsText)
            }
            if (sunoUrl.isNotBlank()) {
                ApiClient.multipartWriteText(os, boundary, "suno_url", sunoUrl.trim())
            }
            ApiClient.multipartWriteFile(context, os, boundary, "mp3", trackUri, "track.mp3", "audio/mpeg", emitProgress)
            if (coverUri != null) {
                ApiClient.multipartWriteFile(context, os, boundary, "cover", coverUri, "cover.webp", "image/webp", emitProgress)
            }
            // The closing boundary ends the multipart body, so it must follow every part.
            os.write("--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            os.flush()
        }
        // 100 is reported once the request body is fully written and the stream is closed, before
        // the response is read.
        onProgress?.invoke(100, totalBytes, totalBytes)
        val (code, payload) = ApiClient.readJsonResponse(conn)
        if (!payload.optBoolean("ok", false)) {
            // The token is cleared only when shouldClearToken agrees, and only if it still equals
            // the token this request sent.
            if (ApiClient.shouldClearToken(code, payload, requestToken)) ApiClient.clearToken(expectedToken = requestToken)
            return@runCatching payload.optString("error", "contest_upload_failed").let {
                ApiClient.UploadTrackResult(ok = false, error = it)
            }
        }
        // The cache is cleared on success only.
        PageMemoryCache.clear()
        ApiClient.UploadTrackResult(
            ok = true,
            trackId = payload.optLong("track_id", 0L),
            publicNumber = payload.optInt("public_number", 0),
            error = ""
        )
    }.getOrElse {
        ApiClient.UploadTrackResult(ok = false, error = "network_error")
    }.also {
        // Runs for both success and failure results.
        conn.disconnect()
    }
}
