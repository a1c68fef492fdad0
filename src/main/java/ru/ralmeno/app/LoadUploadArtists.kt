/*
 * Fetches the artists the current user can upload as and turns them into ApiClient.UploadArtist
 * values. The GET request carries the default headers plus an X-Grind-App marker. A response
 * without ok=true yields an error result and may clear the token that was sent. A successful
 * response may first save a refreshed token, and then its artists array is parsed.
 */
package ru.ralmeno.app

import java.net.HttpURLConnection
import java.net.URL

internal suspend fun loadUploadArtistsRequest(): ApiClient.UploadArtistsResult {
        val conn = (URL(ApiClient.UPLOAD_ARTISTS).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 12_000
            requestMethod = "GET"
        }
        val requestAuthToken = ApiClient.applyDefaultHeaders(conn)
        conn.setRequestProperty("X-Grind-App", "android")
        return try {
            val (code, json) = ApiClient.readJsonResponse(conn)
            if (!json.optBoolean("ok", false)) {
                if (ApiClient.shouldClearToken(code, json, requestAuthToken)) ApiClient.clearToken(expectedToken = requestAuthToken)
                // This early return still passes through the finally block, so the connection is
                // disconnected.
                return ApiClient.UploadArtistsResult(false, error = json.optString("error", "api_error"))
            }
            ApiClient.saveResponseTokenIfPresent(json, requestAuthToken)
            // A missing artists array gives an empty list that is still reported as success.
            val arr = json.optJSONArray("artists")
            val list = buildList {
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        // Entries that are not objects, or that have a blank display_name, are
                        // skipped rather than failing the whole list.
                        val o = arr.optJSONObject(i) ?: continue
                        val displayName = o.optString("display_name", "").trim()
                        if (displayName.isBlank()) continue
                        // A missing or negative artist_profile_id becomes 0. A blank avatar_url
                        // stays empty; any other value goes through ApiClient.absoluteUrl.
                        add(ApiClient.UploadArtist(
                            artistProfileId = o.optLong("artist_profile_id", 0L).coerceAtLeast(0L),
                            displayName = displayName,
                            avatarUrl = o.optString("avatar_url", "").takeIf { it.isNotBlank() }?.let(ApiClient::absoluteUrl).orEmpty(),
                            isPrimary = o.optBoolean("is_primary", false),
                        ))
                    }
                }
            }
            ApiClient.UploadArtistsResult(true, list, "")
        } catch (_: Throwable) {
            // Any throwable, including one thrown while parsing, maps to network_error.
            ApiClient.UploadArtistsResult(false, error = "network_error")
        } finally {
            conn.disconnect()
        }
    }
