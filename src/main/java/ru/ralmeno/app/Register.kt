/*
 * Registers an account by form-encoding the trimmed display name and email plus the untrimmed
 * password and POSTing them to the register endpoint on the IO dispatcher. A reply without ok=true
 * returns the server's error string, or register_failed if there is none. An ok reply must also
 * carry a non-blank token and a user that parseUser accepts before the session is saved.
 * Exceptions map to network_error, and the connection is disconnected in finally.
 */
package ru.ralmeno.app

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ApiClient.registerRequest(displayName: String, email: String, password: String): ApiClient.AuthResult {
    return withContext(Dispatchers.IO) {
        // The password is not trimmed, so its spaces are kept: " pw " encodes as "+pw+", since
        // URLEncoder turns a space into '+'.
        val body = buildString {
            append("display_name=")
            append(URLEncoder.encode(displayName.trim(), "UTF-8"))
            append("&email=")
            append(URLEncoder.encode(email.trim(), "UTF-8"))
            append("&password=")
            append(URLEncoder.encode(password, "UTF-8"))
        }
        val conn = (URL(AUTH_REGISTER).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 12_000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        }
        applyDefaultHeaders(conn)
        conn.setRequestProperty("X-Grind-App", "android")
        try {
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8)
                .use { it.write(body) }
            // The HTTP status is discarded, so only the ok flag in the body decides success.
            val (_, json) = readJsonResponse(conn)
            if (!json.optBoolean("ok", false)) {
                // This early return leaves the withContext block, and finally still disconnects.
                return@withContext ApiClient.AuthResult(false, error = json.optString("error", "register_failed"))
            }

            val token = json.optString("token", "").trim()
            val user = parseUser(json)
            // An ok reply that lacks either the token or the user saves nothing and reports
            // invalid_auth_response.
            if (token.isBlank() || user == null) {
                ApiClient.AuthResult(false, error = "invalid_auth_response")
            } else {
                saveAuthenticatedSession(token, user)
                ApiClient.AuthResult(true, token = token, user = user, error = "")
            }
        } catch (_: Throwable) {
            ApiClient.AuthResult(false, error = "network_error")
        } finally {
            conn.disconnect()
        }
    }
}
