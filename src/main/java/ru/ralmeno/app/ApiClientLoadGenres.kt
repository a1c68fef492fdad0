/*
 * Requests the genre list from BASE with mode=genres on the IO dispatcher and returns a
 * GenresResult of names or an error code. No token is captured here, so no reply clears or saves
 * one.
 */
package ru.ralmeno.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ApiClient.loadGenresRequest(): ApiClient.GenresResult = withContext(Dispatchers.IO) {
    val conn = (URL("$BASE?mode=genres").openConnection() as HttpURLConnection).apply {
        connectTimeout = 12000
        readTimeout = 12000
        requestMethod = "GET"
        applyDefaultHeaders(this)
    }
    return@withContext try {
        val (_, json) = readJsonResponse(conn)
        if (!json.optBoolean("ok")) {
            ApiClient.GenresResult(ok = false, error = json.optString("error", "api_error"))
        } else {
            val arr = json.optJSONArray("genres")
            val out = ArrayList<String>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // Missing entries fall back to empty and are dropped; for example [" Rock ",
                    // "", "Rock"] becomes [Rock] after trim, the blank check and distinct.
                    val g = arr.optString(i, "").trim()
                    if (g.isNotBlank()) out.add(g)
                }
            }
            ApiClient.GenresResult(ok = true, genres = out.distinct(), error = "")
        }
    } catch (_: Throwable) {
        ApiClient.GenresResult(ok = false, error = "network_error")
    } finally {
        conn.disconnect()
    }
}
