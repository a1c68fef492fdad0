/*
 * Asks the server, on the IO dispatcher, for an artist page's current version string and returns
 * it in a PageVersionResult. The token returned by applyDefaultHeaders is kept. A failure reply
 * can then clear only that token, and a success reply saves any new token against it. Any
 * throwable becomes network_error, and finally always disconnects.
 */
package ru.ralmeno.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ApiClient.loadArtistPageVersionPage(userId: Long, artistProfileId: Long): ApiClient.PageVersionResult =
    withContext(Dispatchers.IO) {
        // Negative ids are clamped to 0 and then left out of the query, so with both ids at 0 the
        // URL carries only action=version.
        val safeUserId = userId.coerceAtLeast(0L)
        val safeArtistProfileId = artistProfileId.coerceAtLeast(0L)
        val query = buildList {
            add("action=version")
            if (safeUserId > 0L) add("user_id=${URLEncoder.encode(safeUserId.toString(), "UTF-8")}")
            if (safeArtistProfileId > 0L) add("artist_profile_id=${URLEncoder.encode(safeArtistProfileId.toString(), "UTF-8")}")
        }.joinToString("&")
        val url = URL("$MY_PAGE?$query")
        var requestAuthToken = ""
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 5_000
        conn.readTimeout = 5_000
        conn.requestMethod = "GET"
        requestAuthToken = conn.applyDefaultHeaders()
        conn.setRequestProperty("X-Grind-App", "android")

        try {
            val (code, json) = conn.readJsonResponse()
            if (!json.optBoolean("ok", false)) {
                // Passing expectedToken limits clearing to the token this request was sent with.
                if (shouldClearToken(code, json, requestAuthToken)) {
                    clearToken(expectedToken = requestAuthToken)
                }
                ApiClient.PageVersionResult(false, error = json.optString("error", "api_error"))
            } else {
                saveResponseTokenIfPresent(json, requestAuthToken)
                ApiClient.PageVersionResult(
                    ok = true,
                    pageVersion = json.optString("page_version", ""),
                    error = "",
                )
            }
        } catch (_: Throwable) {
            ApiClient.PageVersionResult(false, error = "network_error")
        } finally {
            conn.disconnect()
        }
    }
