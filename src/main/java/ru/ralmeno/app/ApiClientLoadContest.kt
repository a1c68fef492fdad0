/*
 * Fetches the contest page with a GET to CONTEST on the IO dispatcher and maps the JSON reply to a
 * ContestPageResult. The token returned by applyDefaultHeaders is kept and passed on:
 * shouldClearToken and clearToken get it on a failed reply, and saveResponseTokenIfPresent gets it
 * on success. Track items and vote breakdown users are parsed entry by entry. Any throwable
 * becomes a network_error result, and the connection is disconnected in every case.
 */
package ru.ralmeno.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ApiClient.loadContestPage(): ApiClient.ContestPageResult = withContext(Dispatchers.IO) {
    // Token sent with this request; decides whether it may be cleared or replaced afterwards.
    var requestAuthToken = ""
    val conn = (URL(CONTEST).openConnection() as HttpURLConnection).apply {
        connectTimeout = 12000
        readTimeout = 12000
        requestMethod = "GET"
        // Assigned inside apply so the captured token is the one put on this connection; the var
        // sits outside try because both branches need it.
        requestAuthToken = applyDefaultHeaders(this)
        setRequestProperty("X-Grind-App", "android")
    }
    return@withContext try {
        val result = readJsonResponse(conn)
        val json = result.second
        // A missing ok field reads as false, so any reply without ok true takes the error path,
        // and error falls back to api_error.
        if (!json.optBoolean("ok")) {
            if (shouldClearToken(result.first, json, requestAuthToken)) {
                clearToken(expectedToken = requestAuthToken)
            }
            ApiClient.ContestPageResult(ok = false, error = json.optString("error", "api_error"))
        } else {
            saveResponseTokenIfPresent(json, requestAuthToken)
            val items = ArrayList<ApiClient.ContestTrack>()
            val arr = json.optJSONArray("items")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // Non-object entries are skipped, and a null from parseContestTrack drops the
                    // entry too, so items can be shorter than the array.
                    val obj = arr.optJSONObject(i) ?: continue
                    parseContestTrack(obj)?.let(items::add)
                }
            }
            val voteBreakdown = ArrayList<ApiClient.ContestVoteBreakdownUser>()
            val breakdownArr = json.optJSONArray("vote_breakdown")
            if (breakdownArr != null) {
                for (i in 0 until breakdownArr.length()) {
                    val obj = breakdownArr.optJSONObject(i) ?: continue
                    parseContestVoteBreakdownUser(obj)?.let(voteBreakdown::add)
                }
            }
            // Absent fields fall back to defaults (contestId 0, empty rules and status, false
            // flags, zero counts), so a sparse reply still yields ok = true.
            ApiClient.ContestPageResult(
                ok = true,
                contestId = json.optLong("contest_id", 0),
                title = json.optString("title", "Мясорубка"),
                rules = json.optString("rules", ""),
                status = json.optString("status", ""),
                votingEnabled = json.optBoolean("voting_enabled", false),
                contestFinished = json.optBoolean("contest_finished", false),
                isAuthenticated = json.optBoolean("is_authenticated", false),
                isParticipant = json.optBoolean("is_participant", false),
                votesCount = json.optInt("votes_count", 0),
                maxRanks = json.optInt("max_ranks", 0),
                items = items,
                voteBreakdown = voteBreakdown,
                error = ""
            )
        }
    } catch (_: Throwable) {
        // Catches every Throwable, parse failures included, so callers receive a result instead of
        // an exception.
        ApiClient.ContestPageResult(ok = false, error = "network_error")
    } finally {
        conn.disconnect()
    }
}
