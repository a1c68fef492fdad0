/*
 * Posts the trimmed, form-encoded email to the password-reset-request endpoint on the IO
 * dispatcher. The JSON reply's ok flag and error string are reported as an AuthResult, and any
 * Throwable becomes network_error.
 */
package ru.ralmeno.app

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ApiClient.requestPasswordResetRequest(email: String): ApiClient.AuthResult {
    return withContext(Dispatchers.IO) {
        val body = "email=" + URLEncoder.encode(email.trim(), "UTF-8")
        val conn = (URL(AUTH_PASSWORD_RESET_REQUEST).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 12_000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        }
        applyDefaultHeaders(conn)
        conn.setRequestProperty("X-Grind-App", "android")
        try {
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }
            val (_, json) = readJsonResponse(conn)
            // The status code is ignored. A missing ok counts as failure, and a missing error
            // becomes an empty string.
            ApiClient.AuthResult(json.optBoolean("ok", false), error = json.optString("error", ""))
        } catch (_: Throwable) {
            ApiClient.AuthResult(false, error = "network_error")
        } finally {
            conn.disconnect()
        }
    }
}
