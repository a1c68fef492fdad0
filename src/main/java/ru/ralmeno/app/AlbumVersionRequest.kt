/*
 * Fetches an album's page version from the personal-page endpoint on the IO dispatcher and returns
 * it as a PageVersionResult. A GET URL carries the URL-encoded id, ApiClient adds the default
 * headers, and the JSON reply either yields the server's error code or, when ok is true, has any
 * returned token saved before page_version is read.
 */
package ru.ralmeno.app

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadMyAlbumVersionPage(albumId: Long): ApiClient.PageVersionResult = withContext(Dispatchers.IO) {
    val encodedId = URLEncoder.encode(albumId.toString(), "UTF-8")
    val connection = (URL("${ApiClient.MY_PAGE}?action=album_version&id=$encodedId")
        .openConnection() as HttpURLConnection).apply {
        connectTimeout = 5_000
        readTimeout = 5_000
        requestMethod = "GET"
    }
    val requestToken = ApiClient.applyDefaultHeaders(connection)
    connection.setRequestProperty("X-Grind-App", "android")
    runCatching {
        try {
            val (code, json) = ApiClient.readJsonResponse(connection)
            if (!json.optBoolean("ok", false)) {
                // The token sent with this request is passed as expectedToken, so the clear is
                // tied to the token this reply answered.
                if (ApiClient.shouldClearToken(code, json, requestToken)) ApiClient.clearToken(expectedToken = requestToken)
                return@runCatching ApiClient.PageVersionResult(false, error = json.optString("error", "api_error"))
            }

            ApiClient.saveResponseTokenIfPresent(json, requestToken)
            ApiClient.PageVersionResult(true, json.optString("page_version", ""), "")
        } finally {
            connection.disconnect()
        }
    }.getOrElse {
        ApiClient.PageVersionResult(false, error = "network_error")
    }
}
