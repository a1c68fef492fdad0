/*
 * Fetches the about-page content with a GET and maps its JSON fields into an AboutInfoResult, with
 * a default for any missing field, including a fixed fallback title. The token returned by
 * applyDefaultHeaders is discarded here, so no token clearing happens.
 */
package ru.ralmeno.app

internal suspend fun loadAboutInfoRequest(): ApiClient.AboutInfoResult {
    val conn = (java.net.URL(ApiClient.ABOUT_INFO).openConnection() as java.net.HttpURLConnection).apply {
        connectTimeout = 12_000
        readTimeout = 12_000
        requestMethod = "GET"
    }
    ApiClient.applyDefaultHeaders(conn)
    conn.setRequestProperty("X-Grind-App", "android")

    return try {
        val json = ApiClient.readJsonResponse(conn).second
        ApiClient.AboutInfoResult(
            ok = json.optBoolean("ok", false),
            enabled = json.optBoolean("enabled", false),
            title = json.optString("title", "О нас"),
            aboutText = json.optString("about_text", ""),
            legalText = json.optString("legal_text", ""),
            updatedAt = json.optString("updated_at", ""),
            error = json.optString("error", "")
        )
    } catch (e: Throwable) {
        // Any thrown error becomes network_error, and the omitted fields take the result's
        // constructor defaults.
        ApiClient.AboutInfoResult(false, error = "network_error")
    } finally {
        conn.disconnect()
    }
}
