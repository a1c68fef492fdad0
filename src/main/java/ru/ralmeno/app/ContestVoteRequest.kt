/*
 * Sets or removes a contest vote for a track by posting a JSON action to the contest endpoint,
 * then maps the reply into a ContestVoteResult. Thrown errors become a failed result tagged
 * network_error, and the finally block disconnects the connection.
 */
package ru.ralmeno.app

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

suspend fun ApiClient.contestVoteRequest(
    remove: Boolean,
    trackId: Long,
    rank: Int,
): ApiClient.ContestVoteResult {
    val body = JSONObject().apply {
        put("action", if (remove) "remove" else "set")
        put("track_id", trackId)
        // Rank is sent only with set. For remove, the rank argument is ignored.
        if (!remove) put("rank", rank)
    }
    val conn = (URL(CONTEST).openConnection() as HttpURLConnection).apply {
        connectTimeout = 12000
        readTimeout = 12000
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "application/json; charset=UTF-8")
    }
    val requestAuthToken = applyDefaultHeaders(conn)
    conn.setRequestProperty("X-Grind-App", "android")
    return try {
        writeJsonBody(conn, body)
        val (code, root) = readJsonResponse(conn)
        // The token check runs on every reply here, not only on replies whose ok is false.
        if (shouldClearToken(code, root, requestAuthToken)) clearToken(expectedToken = requestAuthToken)
        // Missing fields default to false, 0 or empty. A body without ok therefore reads as a
        // failed vote.
        ApiClient.ContestVoteResult(
            ok = root.optBoolean("ok", false),
            votesCount = root.optInt("votes_count", 0),
            rank = root.optInt("rank", 0),
            maxRanks = root.optInt("max_ranks", 0),
            error = root.optString("error", ""),
        )
    } catch (_: Throwable) {
        ApiClient.ContestVoteResult(ok = false, error = "network_error")
    } finally {
        conn.disconnect()
    }
}
