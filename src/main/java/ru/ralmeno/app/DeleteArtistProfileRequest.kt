/*
 * Deletes an artist profile through a form-encoded POST and returns the profile list parsed from
 * the reply. Only when ok is true is a response token saved and the page cache emptied.
 */
package ru.ralmeno.app

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

internal suspend fun deleteArtistProfileRequest(artistProfileId: Long): ApiClient.ArtistProfilesResult {
    val safeId = artistProfileId.coerceAtLeast(0L)
    // Non-positive ids never reach the network: -5 is coerced to 0 and returns bad_artist.
    if (safeId <= 0L) return ApiClient.ArtistProfilesResult(false, emptyList(), null, "bad_artist")

    // Encoding a string of decimal digits leaves it unchanged, so the body reads, for example,
    // artist_profile_id=42.
    val form = "action=delete&artist_profile_id=${URLEncoder.encode(safeId.toString(), "UTF-8")}"
    var requestAuthToken = ""
    val conn = (URL(ApiClient.ARTIST_PROFILES).openConnection() as HttpURLConnection).apply {
        connectTimeout = 14000
        readTimeout = 22000
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        requestAuthToken = ApiClient.applyDefaultHeaders(this)
        setRequestProperty("X-Grind-App", "android")
    }

    return try {
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use {
            it.write(form)
            it.flush()
        }
        val (code, json) = ApiClient.readJsonResponse(conn)
        if (!json.optBoolean("ok", false)) {
            if (ApiClient.shouldClearToken(code, json, requestAuthToken)) {
                ApiClient.clearToken(expectedToken = requestAuthToken)
            }
            return ApiClient.ArtistProfilesResult(false, emptyList(), null, json.optString("error", "artist_delete_failed"))
        }
        ApiClient.saveResponseTokenIfPresent(json, requestAuthToken)
        PageMemoryCache.clear()
        ApiClient.parseArtistProfilesResult(json)
    } catch (e: Throwable) {
        // Any throwable, including one from parseArtistProfilesResult, yields network_error with
        // an empty list.
        ApiClient.ArtistProfilesResult(false, emptyList(), null, "network_error")
    } finally {
        conn.disconnect()
    }
}
