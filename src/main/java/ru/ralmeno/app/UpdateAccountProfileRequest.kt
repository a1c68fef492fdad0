/*
 * Updates the account's display name and optional avatar through a multipart POST, and returns an
 * AccountActionResult with an error code instead of throwing. The name is checked locally first,
 * then the body is streamed with the multipart helpers and closed with the final boundary. A
 * successful reply is applied only if applyAuthenticatedResponseStateIfCurrent accepts it for the
 * token the request was sent with, and after that the page cache is cleared.
 */
package ru.ralmeno.app

import android.content.Context
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun updateAccountProfileRequest(
        displayName: String,
        avatarUri: Uri?,
        context: Context
): ApiClient.AccountActionResult {
        val cleanName = displayName.trim()
        // Length is checked after trimming, so "  A  " becomes "A" with length 1 and fails with
        // invalid_name before any connection is opened.
        if (cleanName.length < 2 || cleanName.length > 80) {
            return ApiClient.AccountActionResult(false, null, "invalid_name")
        }
        // The hex timestamp suffix makes the boundary differ between calls.
        val boundary = "----RalmeNoAndroidAccount${System.currentTimeMillis().toString(16)}"
        var requestAuthToken = ""
        val conn = (URL(ApiClient.ACCOUNT_PROFILE_UPDATE).openConnection() as HttpURLConnection).apply {
            connectTimeout = 16000
            readTimeout = 60000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            requestAuthToken = ApiClient.applyDefaultHeaders(this)
            setRequestProperty("X-Grind-App", "android")
        }
        return try {
            conn.outputStream.use { out ->
                ApiClient.multipartWriteText(out, boundary, "display_name", cleanName)
                if (avatarUri != null) {
                    ApiClient.multipartWriteFile(context, out, boundary, "avatar", avatarUri, "avatar.webp", "image/webp")
                }
                // Closes the multipart body after the display_name part and, when an avatar is
                // given, the avatar part.
                out.write("--$boundary--\r\n".toByteArray(Charsets.UTF_8))
                out.flush()
            }
            val (code, json) = ApiClient.readJsonResponse(conn)
            if (!json.optBoolean("ok", false)) {
                // Clearing the token is only considered when the reply's ok flag is false.
                if (ApiClient.shouldClearToken(code, json, requestAuthToken)) {
                    ApiClient.clearToken(expectedToken = requestAuthToken)
                }
                return ApiClient.AccountActionResult(false, null, json.optString("error", "profile_update_failed"))
            }
            val user = ApiClient.parseUser(json)
                    ?: return ApiClient.AccountActionResult(false, null, "invalid_auth_response")
            val newToken = json.optString("token", "").trim()
            // A false result rejects the reply as stale_auth_response, and its user is not
            // returned.
            if (!ApiClient.applyAuthenticatedResponseStateIfCurrent(requestAuthToken, newToken, user)) {
                return ApiClient.AccountActionResult(false, null, "stale_auth_response")
            }
            PageMemoryCache.clear()
            ApiClient.AccountActionResult(true, user, "")
        } catch (_: Throwable) {
            ApiClient.AccountActionResult(false, null, "network_error")
        } finally {
            conn.disconnect()
        }
}
