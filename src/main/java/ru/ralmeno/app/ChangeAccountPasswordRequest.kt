/*
 * Changes the account password. It first checks locally that the two new entries match and are at
 * least 8 characters long, then posts a URL-encoded form with the current password and both new
 * entries. A failed reply may clear the stored token. A successful one saves any token found in
 * the reply and returns the parsed user, or the cached user when parsing yields null.
 */
package ru.ralmeno.app

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

suspend fun ApiClient.changeAccountPasswordRequest(
    newPassword: String,
    repeatPassword: String,
    currentPassword: String,
): ApiClient.AccountActionResult {
    // Matching is checked before length, so a short pair that also differs reports
    // password_mismatch and not weak_password.
    if (newPassword != repeatPassword) return ApiClient.AccountActionResult(false, error = "password_mismatch")
    if (newPassword.length < 8) return ApiClient.AccountActionResult(false, error = "weak_password")
    val body = "current_password=${URLEncoder.encode(currentPassword, "UTF-8")}" +
        "&new_password=${URLEncoder.encode(newPassword, "UTF-8")}" +
        "&new_password2=${URLEncoder.encode(repeatPassword, "UTF-8")}"
    val conn = (URL(ACCOUNT_PASSWORD_CHANGE).openConnection() as HttpURLConnection).apply {
        connectTimeout = 12000
        readTimeout = 22000
        requestMethod = "POST"
        doOutput = true
        setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
    }
    // The token sent with this request is kept and handed to the token checks below, so they act
    // on this request's token.
    val requestAuthToken = applyDefaultHeaders(conn)
    conn.setRequestProperty("X-Grind-App", "android")
    return try {
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }
        val (code, root) = readJsonResponse(conn)
        if (!root.optBoolean("ok", false)) {
            if (shouldClearToken(code, root, requestAuthToken)) clearToken(expectedToken = requestAuthToken)
            // This return sits inside try, so the finally block still disconnects the connection.
            return ApiClient.AccountActionResult(false, error = root.optString("error", "password_change_failed"))
        }
        saveResponseTokenIfPresent(root, requestAuthToken)
        ApiClient.AccountActionResult(true, parseUser(root) ?: cachedUser())
    } catch (_: Throwable) {
        ApiClient.AccountActionResult(false, error = "network_error")
    } finally {
        conn.disconnect()
    }
}
