/*
 * Fetches app update information with a GET request and turns the JSON reply into an
 * AppUpdateInfo. Any thrown error becomes a failed result tagged network_error, and the finally
 * block disconnects the connection.
 */
package ru.ralmeno.app

import java.net.HttpURLConnection
import java.net.URL

suspend fun ApiClient.checkAppUpdateRequest(): ApiClient.AppUpdateInfo {
    val conn = (URL(APP_UPDATE).openConnection() as HttpURLConnection).apply {
        connectTimeout = 8000
        readTimeout = 8000
        requestMethod = "GET"
    }
    applyDefaultHeaders(conn)
    conn.setRequestProperty("X-Grind-App", "android")
    return try {
        val (_, root) = readJsonResponse(conn)
        // A reply whose ok is absent or false gives a failed result that carries the server's
        // error, or api_error when the reply has none.
        if (!root.optBoolean("ok", false)) {
            ApiClient.AppUpdateInfo(ok = false, error = root.optString("error", "api_error"))
        } else {
            ApiClient.AppUpdateInfo(
                ok = true,
                latestVersionCode = root.optInt("latest_version_code", 0),
                latestVersionName = root.optString("latest_version_name", ""),
                minSupportedVersionCode = root.optInt("min_supported_version_code", 0),
                forceUpdate = root.optBoolean("force_update", false),
                apkUrl = absoluteUrl(root.optString("apk_url", "")),
                message = root.optString("message", ""),
                requiredMessage = root.optString("required_message", ""),
                error = "",
            )
        }
    } catch (_: Throwable) {
        ApiClient.AppUpdateInfo(ok = false, error = "network_error")
    } finally {
        conn.disconnect()
    }
}
