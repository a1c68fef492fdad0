package ru.ralmeno.app

import android.content.Context
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object ApiClient {
  const val RADIO_STREAM_ORIGIN = "https://stream.radio.example"
  private const val MAX_RESPONSE_BODY_BYTES = 2L * 1024L * 1024L

  data class AuthUser(
    val id: Long,
    val email: String,
    val displayName: String,
    val role: String,
    val avatarUrl: String,
    val ownerDisplayName: String,
    val canUploadTracks: Boolean,
    val isChatAdmin: Boolean,
  )

  private var appContext: Context? = null

  @Volatile
  private var implicitAuthInvalidationCallback: (suspend (oldOwnerAppUserId: Long) -> Unit)? = null

  private val authTransitionMutex = kotlinx.coroutines.sync.Mutex()

  fun setImplicitAuthInvalidationCallback(callback: (suspend (oldOwnerAppUserId: Long) -> Unit)?) {
    implicitAuthInvalidationCallback = callback
  }

  fun init(context: Context) {
    appContext = context.applicationContext
  }

  fun hasToken(): Boolean =
    try {
      // getToken throws IllegalStateException before init; here that counts as having no token.
      getToken().isNotBlank()
    } catch (_: IllegalStateException) {
      false
    }

  fun getToken(): String =
    authPrefs(appContext ?: error("ApiClient not initialized")).getString("app_token", "")?.trim().orEmpty()

  internal suspend fun applyAuthenticatedResponseStateIfCurrent(
    expectedAuthToken: String,
    responseAuthToken: String,
    user: AuthUser? = null,
  ): Boolean {
    val expected = expectedAuthToken.trim()
    // A blank expected token can never match a stored session, so nothing is written and the call
    // reports false.
    if (expected.isBlank()) return false
    val cleanResponseToken = responseAuthToken.trim()
    // A user whose id is zero or negative is treated as absent and leaves the stored profile
    // untouched.
    val cleanUser = user?.takeIf { it.id > 0L }
    // The stored token is rechecked under the lock, so a response to a request made with an older
    // token cannot overwrite a newer login or revive a cleared one.
    return authTransitionMutex.withLock {
      val ctx = appContext ?: return@withLock false
      ChatAuthSessionMutationGate.withAuthTransition {
        val prefs = authPrefs(ctx)
        val currentToken = prefs.getString("app_token", "")?.trim().orEmpty()
        if (currentToken != expected) return@withAuthTransition false
        // The token is still current but there is nothing to store, which still counts as applied.
        if (cleanResponseToken.isBlank() && cleanUser == null) return@withAuthTransition true
        val editor = prefs.edit()
        if (cleanResponseToken.isNotBlank()) {
          editor.putString("app_token", cleanResponseToken)
        }
        if (cleanUser != null) {
          editor
            .putLong("auth_user_id", cleanUser.id)
            .putString("auth_user_email", cleanUser.email.trim())
            .putString("auth_user_display_name", cleanUser.displayName.trim().ifBlank { "Пользователь" })
            .putString("auth_user_role", cleanUser.role.trim().ifBlank { "user" })
            .putString("auth_user_avatar_url", cleanUser.avatarUrl.trim())
            .putBoolean("auth_user_can_upload_tracks", cleanUser.canUploadTracks)
            .putBoolean("auth_user_is_chat_admin", cleanUser.isChatAdmin)
        }
        editor.apply()
        true
      }
    }
  }

  fun getCurrentUser(): AuthUser? {
    val ctx = appContext ?: return null
    val prefs = authPrefs(ctx)
    val id = prefs.getLong("auth_user_id", 0L)
    if (id <= 0L) return null
    return AuthUser(
      id = id,
      email = prefs.getString("auth_user_email", "")?.trim().orEmpty(),
      displayName = prefs.getString("auth_user_display_name", "")?.trim().orEmpty().ifBlank { "Пользователь" },
      role = prefs.getString("auth_user_role", "user")?.trim().orEmpty().ifBlank { "user" },
      avatarUrl = prefs.getString("auth_user_avatar_url", "")?.trim().orEmpty(),
      ownerDisplayName = "",
      canUploadTracks = prefs.getBoolean("auth_user_can_upload_tracks", false),
      isChatAdmin = prefs.getBoolean("auth_user_is_chat_admin", false),
    )
  }

  /**
   * With a null expectedAuthToken the session is cleared whatever token is stored; otherwise it is
   * cleared only if that exact token is still current.
   */
  private suspend fun clearToken(notifyImplicitInvalidation: Boolean = true, expectedAuthToken: String? = null) {
    var hadToken = false
    var oldOwnerAppUserId = 0L
    authTransitionMutex.withLock {
      val transitioned = ChatAuthSessionMutationGate.withAuthTransition {
        val ctx = appContext ?: return@withAuthTransition false
        val prefs = authPrefs(ctx)
        val currentToken = prefs.getString("app_token", "")?.trim().orEmpty()
        if (expectedAuthToken != null && currentToken != expectedAuthToken) {
          return@withAuthTransition false
        }
        hadToken = currentToken.isNotBlank()
        // Read before the removal below, so the invalidation handler still learns which user was
        // signed out.
        oldOwnerAppUserId = prefs.getLong("auth_user_id", 0L)
        prefs.edit()
          .remove("app_token")
          .remove("auth_user_id")
          .remove("auth_user_email")
          .remove("auth_user_display_name")
          .remove("auth_user_role")
          .remove("auth_user_avatar_url")
          .remove("auth_user_can_upload_tracks")
          .remove("auth_user_is_chat_admin")
          .apply()
        PageMemoryCache.clear()
        true
      }
      // Invalidation is delivered while the auth transition lock is still held.
      if (transitioned && notifyImplicitInvalidation && (hadToken || oldOwnerAppUserId > 0L)) {
        implicitAuthInvalidationCallback?.invoke(oldOwnerAppUserId)
          ?: appContext?.let { ctx ->
            ChatImplicitAuthInvalidationBoundary.handleInvalidation(ctx, oldOwnerAppUserId)
          }
      }
    }
  }

  /**
   * A 401 on a request sent without a token is not treated as a lost session.
   */
  internal fun shouldClearToken(responseCode: Int, json: JSONObject, requestAuthToken: String): Boolean =
    responseCode == 401 &&
      json.optString("error") == "auth_required" &&
      requestAuthToken.isNotBlank()

  internal suspend fun saveResponseTokenIfPresent(json: JSONObject, requestAuthToken: String) {
    val token = json.optString("token", "").trim()
    if (token.isNotBlank()) {
      // A rotated token is stored only if the token sent with the request is still current.
      applyAuthenticatedResponseStateIfCurrent(requestAuthToken, token)
    }
  }

  fun absoluteUrl(value: String): String {
    val raw = value.trim()
    if (raw.isBlank()) return ""
    return when {
      raw.startsWith("https://") || raw.startsWith("http://") -> raw
      raw.startsWith("//") -> "https:$raw"
      raw.startsWith("/") -> "${currentOrigin}$raw"
      else -> "${currentOrigin}/$raw"
    }
  }

  internal fun absoluteRadioUrl(value: String): String {
    val raw = value.trim()
    if (raw.isBlank()) return ""
    return when {
      raw.startsWith("https://") || raw.startsWith("http://") -> raw
      raw.startsWith("//") -> "https:$raw"
      raw.contains("://") -> ""
      raw.startsWith("/") -> "$RADIO_STREAM_ORIGIN$raw"
      else -> "$RADIO_STREAM_ORIGIN/$raw"
    }
  }

  internal fun applyDefaultHeaders(conn: HttpURLConnection): String {
    conn.setRequestProperty("Accept", "application/json")
    conn.setRequestProperty("User-Agent", "SampleApp-Android/0.1")
    // The returned token is the one actually sent, for later comparison with the stored token.
    return getToken().also { tk ->
      if (tk.isNotBlank()) conn.setRequestProperty("Authorization", "Bearer $tk")
    }
  }

  private fun apiErrorJson(error: String): JSONObject =
    JSONObject().apply {
      put("ok", false)
      put("error", error)
    }

  internal fun readJsonResponse(conn: HttpURLConnection): Pair<Int, JSONObject> {
    val code = conn.responseCode
    val stream = if (code in 200..299) conn.inputStream else conn.errorStream
    val body = try {
      readResponseBodyLimited(stream)
    } catch (_: ResponseTooLargeException) {
      return code to apiErrorJson("response_too_large")
    }
    if (body.isBlank()) {
      return code to apiErrorJson(if (code in 500..599) "server_error" else "empty_response")
    }
    val json = try {
      JSONObject(body)
    } catch (_: Throwable) {
      apiErrorJson("invalid_json")
    }
    // An error supplied by the server is kept; otherwise a 404 becomes "http_404" and any 5xx
    // becomes "server_error".
    if (!json.has("error")) {
      if (code in 500..599) {
        json.put("error", "server_error")
      } else if (code !in 200..299) {
        json.put("error", "http_$code")
      }
    }
    return code to json
  }

  private fun readResponseBodyLimited(stream: java.io.InputStream?): String {
    if (stream == null) return ""
    return stream.use { input ->
      val out = ByteArrayOutputStream()
      val buffer = ByteArray(16 * 1024)
      var total = 0L
      while (true) {
        val read = input.read(buffer)
        if (read <= 0) break
        total += read.toLong()
        // The limit is checked before the chunk is kept, so a body of exactly 2,097,152 bytes is
        // accepted and one byte more fails.
        if (total > MAX_RESPONSE_BODY_BYTES) throw ResponseTooLargeException()
        out.write(buffer, 0, read)
      }
      out.toString(Charsets.UTF_8.name()).trim()
    }
  }

  internal fun writeJsonBody(conn: HttpURLConnection, json: JSONObject) {
    conn.outputStream.use { output ->
      output.write(json.toString().toByteArray(Charsets.UTF_8))
      output.flush()
    }
  }

  internal fun parseUser(json: JSONObject): AuthUser? {
    val user = json.optJSONObject("user") ?: return null
    val id = user.optLong("id", 0L)
    if (id <= 0L) return null
    // The snake_case key wins; camelCase is read only when it is absent.
    val isChatAdmin = user.optBoolean(
      "is_chat_admin",
      user.optBoolean("isChatAdmin", false),
    )
    return AuthUser(
      id = id,
      email = user.optString("email", ""),
      displayName = user.optString("display_name", "Пользователь"),
      role = user.optString("role", "user"),
      avatarUrl = user.optString("avatar_url", "").takeIf { it.isNotBlank() }?.let(::absoluteUrl).orEmpty(),
      ownerDisplayName = user.optString("owner_display_name", ""),
      canUploadTracks = user.optBoolean("can_upload_tracks", true),
      isChatAdmin = isChatAdmin,
    )
  }

  private class ResponseTooLargeException : Exception()
}
