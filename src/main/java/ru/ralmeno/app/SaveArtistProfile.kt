/*
 * Sends an artist profile create or update as a multipart POST and turns the server's JSON into an
 * ArtistProfilesResult. The name is trimmed and rejected locally if blank. Otherwise the text
 * fields, an optional avatar file and the closing boundary are written. The response then decides
 * whether the token sent with the request is cleared or a returned token is saved. Success clears
 * PageMemoryCache before parsing, and any thrown failure becomes network_error.
 */
package ru.ralmeno.app

import android.content.Context
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ApiClient.saveArtistProfileRequest(
    displayName: String,
    action: String,
    artistProfileId: Long,
    avatarUri: Uri?,
    context: Context
): ApiClient.ArtistProfilesResult = withContext(Dispatchers.IO) {
    val cleanName = displayName.trim()
    // Blank names fail with bad_name before any connection is opened.
    if (cleanName.isBlank()) return@withContext ApiClient.ArtistProfilesResult(false, error = "bad_name")

    // The boundary ends in the current time in hex, so a clock value of 255 ms would end it in ff.
    val boundary = "----RalmeNoAndroidArtist${System.currentTimeMillis().toString(16)}"
    val conn = (URL(ARTIST_PROFILES).openConnection() as HttpURLConnection).apply {
        connectTimeout = 16_000
        readTimeout = 60_000
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
    }
    val requestAuthToken = applyDefaultHeaders(conn)
    conn.setRequestProperty("X-Grind-App", "android")

    try {
        conn.outputStream.use { out ->
            multipartWriteText(out, boundary, "action", action)
            multipartWriteText(out, boundary, "display_name", cleanName)
            // The id is sent only when positive, so zero or a negative value omits the field.
            if (artistProfileId > 0) multipartWriteText(out, boundary, "artist_profile_id", artistProfileId.toString())
            if (avatarUri != null) {
                multipartWriteFile(context, out, boundary, "avatar", avatarUri, "artist.webp", "image/webp")
            }
            // Closing multipart boundary
            out.write("--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            out.flush()
        }

        val (code, json) = readJsonResponse(conn)
        if (!json.optBoolean("ok", false)) {
            if (shouldClearToken(code, json, requestAuthToken)) clearToken(expectedToken = requestAuthToken)
            return@withContext ApiClient.ArtistProfilesResult(false, error = json.optString("error", "artist_save_failed"))
        } else {
            saveResponseTokenIfPresent(json, requestAuthToken)
        }
        PageMemoryCache.clear()
        parseArtistProfilesResult(json)
    } catch (e: Throwable) {
        ApiClient.ArtistProfilesResult(false, error = "network_error")
    } finally {
        conn.disconnect()
    }
}
