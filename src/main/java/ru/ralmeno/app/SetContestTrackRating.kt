/*
 * Posts a set_rating action for a contest track as a JSON body and reports the reply's ok flag as
 * a Boolean.
 */
package ru.ralmeno.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ApiClient.setContestRating(trackId: Long, rating: Int): Boolean = withContext(Dispatchers.IO) {
    val body = JSONObject().apply {
        put("action", "set_rating")
        put("track_id", trackId)
        put("rating", rating)
    }
    val conn = (URL(CONTEST).openConnection() as HttpURLConnection).apply {
        connectTimeout = 12_000
        readTimeout = 12_000
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "application/json; charset=UTF-8")
    }
    val requestAuthToken = applyDefaultHeaders(conn)
    conn.setRequestProperty("X-Grind-App", "android")
    try {
        writeJsonBody(conn, body)
        val (code, json) = readJsonResponse(conn)
        // The token check runs on every reply, successful or not, before the ok flag is read.
        if (shouldClearToken(code, json, requestAuthToken)) clearToken(expectedToken = requestAuthToken)
        json.optBoolean("ok", false)
    } catch (e: Throwable) {
        // Any exception, from the network or from parsing, yields false.
        false
    } finally {
        conn.disconnect()
    }
}
