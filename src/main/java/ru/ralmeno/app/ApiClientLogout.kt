package ru.ralmeno.app

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Локальный выход выполняется и при ошибке запроса; результат показывает, удалось ли отправить POST. */
suspend fun logoutRequest(): Boolean = withContext(Dispatchers.IO) {
    // Opens the connection before the try block, so a failure to open it propagates and the token
    // is not cleared.
    val conn = (URL(ApiClient.AUTH_LOGOUT).openConnection() as HttpURLConnection)
    conn.connectTimeout = 12000
    conn.readTimeout = 12000
    conn.requestMethod = "POST"
    conn.doOutput = true

    ApiClient.applyDefaultHeaders(conn)
    conn.setRequestProperty("X-Grind-App", "android")

    try {
        // True only means the request went out; its answer is not looked at. HttpURLConnection sends
        // a buffered body only when the response is asked for, so the status is read to send it.
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write("") }
        conn.responseCode
        ApiClient.clearToken(cleanupLocalState = true)
        true
    } catch (_: Throwable) {
        // Clears the token on failure too, so logout always happens locally.
        ApiClient.clearToken(cleanupLocalState = true)
        false
    } finally {
        conn.disconnect()
    }
}
