/*
 * Fetches the signed-in user with a GET to the current-user endpoint on the IO dispatcher. The
 * token that applyDefaultHeaders returns is kept, and later state changes are checked against it.
 * A rejected reply clears that token only if shouldClearToken agrees. A parsed user is stored only
 * if the state still matches that token. Network failures never clear anything.
 */
package ru.ralmeno.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Запрашивает текущего пользователя по сохранённому токену. */
suspend fun meRequest(): ApiClient.AuthResult = withContext(Dispatchers.IO) {
    var requestAuthToken = ""
    val conn = (URL(ApiClient.AUTH_ME).openConnection() as HttpURLConnection)
    conn.connectTimeout = 12000
    conn.readTimeout = 12000
    conn.requestMethod = "GET"
    // Keep the token these headers carried, so a late reply cannot clear or overwrite a newer
    // login.
    requestAuthToken = ApiClient.applyDefaultHeaders(conn)
    conn.setRequestProperty("X-Grind-App", "android")
    try {
        val (code, json) = ApiClient.readJsonResponse(conn)
        if (!json.optBoolean("ok", false)) {
            if (ApiClient.shouldClearToken(code, json, requestAuthToken)) {
                ApiClient.clearToken(expectedToken = requestAuthToken)
            }
            return@withContext ApiClient.AuthResult(
                ok = false,
                error = json.optString("error", "auth_required"),
            )
        }

        // An ok reply without a parsable user fails but leaves state alone, returning the current
        // token and cached user.
        val user = ApiClient.parseUser(json)
            ?: return@withContext ApiClient.AuthResult(
                ok = false,
                token = ApiClient.token,
                user = ApiClient.cachedUser(),
                error = "invalid_auth_response",
            )

        // A missing token field becomes an empty string after trimming, and the state update
        // decides what to do with it.
        val responseToken = json.optString("token", "").trim()
        val applied = ApiClient.applyAuthenticatedResponseStateIfCurrent(
            expectedAuthToken = requestAuthToken,
            responseAuthToken = responseToken,
            user = user,
        )
        if (!applied) {
            // Состояние авторизации сменилось, пока шёл запрос.
            return@withContext ApiClient.AuthResult(false, error = "stale_auth_response")
        }
        ApiClient.AuthResult(
            ok = true,
            token = ApiClient.token,
            user = user,
            error = "",
        )
    } catch (_: Throwable) {
        // Сеть, DNS, TLS и тайм-аут не являются доказательством недействительного токена.
        ApiClient.AuthResult(
            ok = false,
            error = "network_error",
        )
    } finally {
        conn.disconnect()
    }
}
