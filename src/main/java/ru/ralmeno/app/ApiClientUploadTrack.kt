/*
 * Uploads a track, with an optional cover, as one multipart POST and turns the JSON reply into an
 * UploadTrackResult. Text fields are written first, then the track file, then the cover. Each file
 * write reports its byte counts to a closure that shares running counters with this function and
 * turns them into throttled percentages. After the body is closed, the response decides whether to
 * clear the auth token (on failure) or the page cache (on success). Any thrown error becomes
 * "network_error", and the connection is disconnected in every case.
 */
package ru.ralmeno.app

import android.content.Context
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun uploadTrackRequest(
    context: Context,
    trackUri: Uri,
    coverUri: Uri?,
    onProgress: ((percent: Int, uploadedBytes: Long, totalBytes: Long) -> Unit)?,
    title: String,
    genre: String,
    artistProfileId: Long,
    isPublic: Boolean,
    coauthorName: String,
    lyrics: String
): ApiClient.UploadTrackResult {
    // The boundary is the current time in hex; it must match the Content-Type header and every
    // part written below.
    val boundary = "----RalmeNoAndroid${System.currentTimeMillis().toString(16)}"
    val connection = URL(ApiClient.UPLOAD_TRACK).openConnection() as HttpURLConnection
    connection.connectTimeout = 20_000
    connection.readTimeout = 90_000
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
    // The token actually sent is kept so that a failed request can clear only that token and not a
    // newer one.
    val usedAuthToken = ApiClient.applyDefaultHeaders(connection)
    connection.setRequestProperty("X-Grind-App", "android")

    // Only file bytes count toward progress, not text fields; coerceAtLeast(1) keeps the division
    // below nonzero when both sizes come back as 0.
    val totalUploadBytes = (
        ApiClient.queryUriSize(context, trackUri) +
            if (coverUri != null) ApiClient.queryUriSize(context, coverUri) else 0L
        ).coerceAtLeast(1L)
    var writtenUploadBytes = 0L
    var lastPercent = -1
    // Progress stays below 100 until the whole body has been written.
    val reportUploadDelta: (Int) -> Unit = { delta ->
        writtenUploadBytes += delta.toLong()
        val percent = ((writtenUploadBytes * 100) / totalUploadBytes).toInt().coerceIn(0, 99)
        if (percent != lastPercent) {
            lastPercent = percent
            onProgress?.invoke(percent, writtenUploadBytes, totalUploadBytes)
        }
    }

    return try {
        connection.outputStream.use { output ->
            ApiClient.multipartWriteText(output, boundary, "title", title.trim())
            ApiClient.multipartWriteText(output, boundary, "genre", genre.trim())
            // Negative profile ids are sent as 0.
            ApiClient.multipartWriteText(output, boundary, "artist_profile_id", artistProfileId.coerceAtLeast(0).toString())
            ApiClient.multipartWriteText(output, boundary, "is_public", if (isPublic) "1" else "0")
            ApiClient.multipartWriteText(output, boundary, "coauthor_name", coauthorName.trim())
            val cleanLyrics = lyrics.trim()
            // Blank lyrics leave out the lyrics part entirely.
            if (cleanLyrics.isNotEmpty()) {
                ApiClient.multipartWriteText(output, boundary, "lyrics", cleanLyrics)
            }
            ApiClient.multipartWriteFile(
                context,
                output,
                boundary,
                "track",
                trackUri,
                "track.mp3",
                "audio/mpeg",
                reportUploadDelta
            )
            if (coverUri != null) {
                ApiClient.multipartWriteFile(
                    context,
                    output,
                    boundary,
                    "cover",
                    coverUri,
                    "cover.webp",
                    "image/webp",
                    reportUploadDelta
                )
            }
            // The closing delimiter ends the multipart body after the last file part.
            output.write("--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            output.flush()
        }
        // 100 is reported only once the stream has been written and closed, before the response is
        // read.
        onProgress?.invoke(100, totalUploadBytes, totalUploadBytes)

        val (responseCode, response) = ApiClient.readJsonResponse(connection)
        if (!response.optBoolean("ok", false)) {
            // A failed reply clears the token only when shouldClearToken says so for this status,
            // body and token.
            if (ApiClient.shouldClearToken(responseCode, response, usedAuthToken)) {
                ApiClient.clearToken(expectedToken = usedAuthToken)
            }
            val error = response.optString("error", "upload_failed")
            ApiClient.UploadTrackResult(ok = false, error = error)
        } else {
            // A successful upload empties PageMemoryCache.
            PageMemoryCache.clear()
            ApiClient.UploadTrackResult(
                ok = true,
                trackId = response.optLong("track_id", 0L),
                publicNumber = response.optInt("public_number", 0),
                error = ""
            )
        }
    } catch (e: Throwable) {
        // Failures while writing the body or reading the response both end here as
        // "network_error".
        ApiClient.UploadTrackResult(ok = false, error = "network_error")
    } finally {
        connection.disconnect()
    }
}
