/*
 * Lists the playlists from the playlists endpoint on the IO dispatcher as a PlaylistsResult. A GET
 * with action=list gets the default headers. If ok is false, the server's error code is returned
 * and the stored token may be cleared. If ok is true, any returned token is saved and each items
 * entry is parsed.
 */
package ru.ralmeno.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadPlaylistsPage(): ApiClient.PlaylistsResult = withContext(Dispatchers.IO) {
    val connection = (URL("${ApiClient.PLAYLISTS}?action=list")
        .openConnection() as HttpURLConnection).apply {
        connectTimeout = 12_000
        readTimeout = 12_000
        requestMethod = "GET"
    }
    val requestToken = ApiClient.applyDefaultHeaders(connection)
    connection.setRequestProperty("X-Grind-App", "android")
    runCatching {
        try {
            val (code, json) = ApiClient.readJsonResponse(connection)
            if (!json.optBoolean("ok", false)) {
                // The token sent with this request is passed as expectedToken, tying the clear to
                // this reply.
                if (ApiClient.shouldClearToken(code, json, requestToken)) ApiClient.clearToken(expectedToken = requestToken)
                return@runCatching ApiClient.PlaylistsResult(false, error = json.optString("error", "api_error"))
            }

            ApiClient.saveResponseTokenIfPresent(json, requestToken)
            val itemsRaw = json.optJSONArray("items")
            val items = ArrayList<ApiClient.Playlist>()
            if (itemsRaw != null) {
                for (i in 0 until itemsRaw.length()) {
                    // Entries that are not objects, or that parsePlaylist maps to null, are
                    // dropped.
                    itemsRaw.optJSONObject(i)?.let(ApiClient::parsePlaylist)?.let(items::add)
                }
            }
            ApiClient.PlaylistsResult(true, items = items, error = "")
        } finally {
            connection.disconnect()
        }
    }.getOrElse {
        ApiClient.PlaylistsResult(false, error = "network_error")
    }
}
