/*
 * Fetches artist profiles on the IO dispatcher, optionally filtered by user id, and returns an
 * ArtistProfilesResult. When includeAuthHeaders is false, the request carries only Accept and
 * User-Agent headers and token state is left untouched. When it is true, a failure may clear this
 * request's token and a success saves any returned one. Successful bodies are handed to
 * parseArtistProfilesResult.
 */
package ru.ralmeno.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ApiClient.loadArtistProfilesForUserRequest(
    userId: Long,
    includeAuthHeaders: Boolean,
): ApiClient.ArtistProfilesResult = withContext(Dispatchers.IO) {
    val safeUserId = userId.coerceAtLeast(0L)
    // A user id of 0 or less omits user_id, so the request asks for the unfiltered list.
    val url = if (safeUserId > 0L) {
        URL("$ARTIST_PROFILES?user_id=${URLEncoder.encode(safeUserId.toString(), "UTF-8")}")
    } else {
        URL(ARTIST_PROFILES)
    }
    var requestAuthToken = ""
    val conn = (url.openConnection() as HttpURLConnection).apply {
        connectTimeout = 12_000
        readTimeout = 12_000
        requestMethod = "GET"
        if (includeAuthHeaders) {
            requestAuthToken = applyDefaultHeaders()
        } else {
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "GRIND-MEDIA-Android/0.1")
        }
        setRequestProperty("X-Grind-App", "android")
    }

    try {
        val (code, json) = conn.readJsonResponse()
        if (!json.optBoolean("ok", false)) {
            if (includeAuthHeaders && shouldClearToken(code, json, requestAuthToken)) {
                clearToken(expectedToken = requestAuthToken)
            }
            ApiClient.ArtistProfilesResult(false, error = json.optString("error", "api_error"))
        } else {
            if (includeAuthHeaders) {
                saveResponseTokenIfPresent(json, requestAuthToken)
            }
            parseArtistProfilesResult(json)
        }
    } catch (_: Throwable) {
        ApiClient.ArtistProfilesResult(false, error = "network_error")
    } finally {
        conn.disconnect()
    }
}
