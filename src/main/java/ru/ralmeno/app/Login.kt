/*
 * Signs a user in by POSTing email and password as a URL-encoded form. On success it stores the
 * returned token and parsed user through ApiClient.saveAuthenticatedSession. The token from
 * applyDefaultHeaders and the status code are both ignored, so a failed login never calls
 * clearToken.
 */
package ru.ralmeno.app

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

internal suspend fun loginRequest(email: String, password: String): ApiClient.AuthResult {
        val postData = "email=${URLEncoder.encode(email.trim(), "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}"
        val url = URL(ApiClient.AUTH_LOGIN)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 12_000
            readTimeout = 12_000
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            ApiClient.applyDefaultHeaders(this)
            setRequestProperty("X-Grind-App", "android")
        }

        return try {
            // use closes the writer, so the body is flushed before the response is read.
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(postData) }
            val (_, json) = ApiClient.readJsonResponse(conn)
            val ok = json.optBoolean("ok", false)
            if (!ok) {
                ApiClient.AuthResult(false, error = json.optString("error", "login_failed"))
            } else {
                val token = json.optString("token", "").trim()
                val user = ApiClient.parseUser(json)
                // Even an ok response fails without a non-blank token and a user that
                // ApiClient.parseUser can build, and then nothing is saved.
                if (token.isBlank() || user == null) {
                    ApiClient.AuthResult(false, error = "invalid_auth_response")
                } else {
                    ApiClient.saveAuthenticatedSession(token, user)
                    ApiClient.AuthResult(true, token, user, "")
                }
            }
        } catch (_: Throwable) {
            // Write failures and unparsable responses both end up here as network_error.
            ApiClient.AuthResult(false, error = "network_error")
        } finally {
            conn.disconnect()
        }
    }
