/*
 * Loads a profile page, optionally for a given user or artist profile, and builds a MyPageResult
 * from the albums, tracks and user in the JSON reply. Ids of zero or below are left out of the
 * query, so with both ids at zero or below the bare MY_PAGE URL is requested. When the reply has
 * ok true, any token in the body is saved; otherwise the token may be cleared and the call returns
 * early with the server's error. Parsing and network failures both end as network_error, and the
 * connection is always disconnected.
 */
package ru.ralmeno.app

import kotlin.ranges.coerceAtLeast

internal suspend fun loadArtistPageRequest(userId: Long, artistProfileId: Long): ApiClient.MyPageResult {
    // coerceAtLeast maps negatives to 0, which the checks below treat as absent; for example
    // userId -5 and artistProfileId 7 give ?artist_profile_id=7.
    val safeUserId = userId.coerceAtLeast(0L)
    val safeArtistProfileId = artistProfileId.coerceAtLeast(0L)
    val params = ArrayList<String>()
    if (safeUserId > 0L) params.add("user_id=" + java.net.URLEncoder.encode(safeUserId.toString(), "UTF-8"))
    if (safeArtistProfileId > 0L) params.add("artist_profile_id=" + java.net.URLEncoder.encode(safeArtistProfileId.toString(), "UTF-8"))
    val url = if (params.isEmpty()) ApiClient.MY_PAGE else ApiClient.MY_PAGE + "?" + params.joinToString("&")
    val conn = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply {
        connectTimeout = 12_000
        readTimeout = 12_000
        requestMethod = "GET"
    }
    val tokenUsedForRequest = ApiClient.applyDefaultHeaders(conn)
    conn.setRequestProperty("X-Grind-App", "android")

    return try {
        val response = ApiClient.readJsonResponse(conn)
        val json = response.second
        if (json.optBoolean("ok", false)) {
            ApiClient.saveResponseTokenIfPresent(json, tokenUsedForRequest)
        } else {
            if (ApiClient.shouldClearToken(response.first, json, tokenUsedForRequest)) {
                ApiClient.clearToken(expectedToken = tokenUsedForRequest)
            }
            return ApiClient.MyPageResult(false, error = json.optString("error", "api_error"))
        }

        val albumsArr = json.optJSONArray("albums")
        val albums = ArrayList<ApiClient.Album>()
        if (albumsArr != null) {
            for (i in 0 until albumsArr.length()) {
                // Entries that are not JSON objects are skipped rather than failing the whole
                // page.
                val item = albumsArr.optJSONObject(i) ?: continue
                val id = item.optLong("id")
                val title = item.optString("title", "Альбом")
                val coverRaw = item.optString("cover_url", "")
                // Blank cover paths stay empty; others go through absoluteUrl.
                val cover = if (coverRaw.isBlank()) "" else ApiClient.absoluteUrl(coverRaw)
                val tracksCount = item.optInt("tracks_count", 0)
                val isPublic = item.optBoolean("is_public", true)
                albums.add(ApiClient.Album(id, title, cover, tracksCount, isPublic))
            }
        }

        val tracksArr = json.optJSONArray("tracks")
        val tracks = mutableListOf<Track>()
        if (tracksArr != null) {
            for (i in 0 until tracksArr.length()) {
                val item = tracksArr.optJSONObject(i) ?: continue
                // Tracks that parseTrack rejects with null are left out.
                ApiClient.parseTrack(item)?.let { tracks.add(it) }
            }
        }
        val user = ApiClient.parseUser(json)
        ApiClient.MyPageResult(
            ok = true,
            user = user,
            albums = albums,
            tracks = tracks,
            error = "",
            pageVersion = json.optString("page_version", "")
        )
    } catch (e: Throwable) {
        ApiClient.MyPageResult(false, error = "network_error")
    } finally {
        conn.disconnect()
    }
}
