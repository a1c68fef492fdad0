/*
 * Client object for the site's JSON API, which serves tracks, accounts, playlists, contests and
 * uploads. It builds endpoint URLs from the origin that SiteModeManager reports and keeps the
 * bearer token and a copy of the signed-in user in the SharedPreferences that AuthSecurePrefs
 * returns. Its public suspend functions switch to Dispatchers.IO and hand off to a matching
 * *Request function. applyDefaultHeaders attaches the stored token and returns the token it sent.
 * readJsonResponse caps the body at 2 MiB and always yields a JSONObject, with an error field on
 * failure. That returned token is compared with the stored one before any session write or clear,
 * so a reply belonging to an older session cannot overwrite a newer login or logout.
 */
package ru.ralmeno.app

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.OpenableColumns
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ApiClient {
    private const val PREFS = "grind_media_auth"
    /**
     * Keys inside the auth preferences store. clearToken, getCurrentUser and
     * applyAuthenticatedResponseStateIfCurrent spell the same keys as string literals, so renaming
     * a key means changing both the constant and every literal.
     */
    private const val KEY_TOKEN = "app_token"
    private const val KEY_USER_ID = "auth_user_id"
    private const val KEY_USER_EMAIL = "auth_user_email"
    private const val KEY_USER_DISPLAY_NAME = "auth_user_display_name"
    private const val KEY_USER_ROLE = "auth_user_role"
    private const val KEY_USER_AVATAR_URL = "auth_user_avatar_url"
    private const val KEY_USER_CAN_UPLOAD_TRACKS = "auth_user_can_upload_tracks"
    private const val KEY_USER_IS_CHAT_ADMIN = "auth_user_is_chat_admin"
    private const val MAX_JSON_RESPONSE_BYTES = 2097152L
    private const val RADIO_ORIGIN = "https://radio-stream.example"
    private const val RADIO_DEFAULT_STREAM = "$RADIO_ORIGIN/"
    private const val RADIO_NOW_PLAYING = "$RADIO_ORIGIN/api/now-playing.php"

    /**
     * Read from SiteModeManager on every access and never cached here, so each endpoint getter
     * below picks up a change of site mode on the next request without any reset.
     */
    val currentOrigin: String
        get() = SiteModeManager.currentOrigin

    internal val BASE: String
        get() = "$currentOrigin/api/tracks.php"

    internal val FAVORITE_TOGGLE: String
        get() = "$currentOrigin/api/favorite_toggle.php"

    internal val HIDDEN_TRACK_TOGGLE: String
        get() = "$currentOrigin/api/hidden_track_toggle.php"

    internal val AUTH_LOGIN: String
        get() = "$currentOrigin/api/auth_login.php"

    internal val AUTH_REGISTER: String
        get() = "$currentOrigin/api/auth_register.php"

    internal val AUTH_PASSWORD_RESET_REQUEST: String
        get() = "$currentOrigin/api/auth_password_reset_request.php"

    internal val AUTH_ME: String
        get() = "$currentOrigin/api/me.php"

    internal val AUTH_LOGOUT: String
        get() = "$currentOrigin/api/auth_logout.php"

    internal val ACCOUNT_PROFILE_UPDATE: String
        get() = "$currentOrigin/api/account_profile_update.php"

    internal val ACCOUNT_PASSWORD_CHANGE: String
        get() = "$currentOrigin/api/account_password_change.php"

    internal val MY_PAGE: String
        get() = "$currentOrigin/api/my_page.php"

    internal val SEARCH: String
        get() = "$currentOrigin/api/search.php"

    internal val AUTHORS: String
        get() = "$currentOrigin/api/authors.php"

    internal val PLAYLISTS: String
        get() = "$currentOrigin/api/playlists.php"

    internal val CONTEST: String
        get() = "$currentOrigin/api/contest.php"

    internal val APP_UPDATE: String
        get() = "$currentOrigin/api/app_update.php"

    internal val UPLOAD_TRACK: String
        get() = "$currentOrigin/api/upload_track.php"

    internal val UPLOAD_CONTEST_TRACK: String
        get() = "$currentOrigin/api/upload_contest_track.php"

    internal val TRACK_LYRICS: String
        get() = "$currentOrigin/api/track_lyrics.php"

    internal val ABOUT_INFO: String
        get() = "$currentOrigin/api/about.php"

    internal val UPLOAD_ARTISTS: String
        get() = "$currentOrigin/api/upload_artists.php"

    internal val ARTIST_PROFILES: String
        get() = "$currentOrigin/api/artist_profiles.php"

    internal val EDIT_MY_TRACK: String
        get() = "$currentOrigin/api/edit_my_track.php"

    internal val DELETE_MY_TRACK: String
        get() = "$currentOrigin/api/delete_my_track.php"

    internal val MOVE_MY_TRACK_ALBUM: String
        get() = "$currentOrigin/api/move_my_track_album.php"

    internal val CREATE_MY_ALBUM: String
        get() = "$currentOrigin/api/create_my_album.php"

    internal val EDIT_MY_ALBUM: String
        get() = "$currentOrigin/api/edit_my_album.php"

    internal val DELETE_MY_ALBUM: String
        get() = "$currentOrigin/api/delete_my_album.php"

    /**
     * Application context set by init. While it is null, token reads return an empty string,
     * cachedUser and getCurrentUser return null, and saveAuthenticatedSession,
     * applyAuthenticatedResponseStateIfCurrent and clearToken leave storage untouched.
     */
    private var appContext: Context? = null

    @Volatile
    private var implicitAuthInvalidationCallback: (suspend (Long) -> Unit)? = null
    /**
     * Serialises saveAuthenticatedSession, applyAuthenticatedResponseStateIfCurrent and
     * clearToken. A token check and the write that depends on it therefore cannot interleave with
     * another of these transitions. This kotlinx Mutex is not reentrant.
     */
    private val authTransitionMutex = Mutex()

    /**
     * Runs once, on first access to the object. A CookieManager built with a null store uses the
     * JDK's in-memory store, so server cookies are sent back by HttpURLConnection for the life of
     * the process only.
     */
    init {
        // Install a process-wide cookie store unless one is already set.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(
                CookieManager(null, CookiePolicy.ACCEPT_ALL)
            )
        }
    }

    /**
     * Keeps only the application context, so this long-lived object holds no Activity. It then
     * initialises SiteModeManager, whose origin and prefs name every URL and token read depend on.
     * Call it before any request.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        SiteModeManager.init(context)
    }

    internal fun appContextOrNull(): Context? = appContext

    internal fun setImplicitAuthInvalidationCallback(callback: (suspend (Long) -> Unit)?) {
        implicitAuthInvalidationCallback = callback
    }

    /**
     * The store name is read from SiteModeManager on each call, so which token and cached user are
     * seen depends on the site mode at the moment of the read.
     */
    private fun authPrefs(ctx: Context): SharedPreferences {
        return AuthSecurePrefs.get(ctx, SiteModeManager.authPrefsName)
    }

    /**
     * A blank stored value counts as signed out, and so does a missing context, because getToken
     * returns an empty string in that case.
     */
    fun hasToken(): Boolean = getToken().isNotBlank()

    internal fun currentAuthToken(): String = getToken()

    internal val token: String
        get() = getToken()

    /**
     * Rebuilds the signed-in user from preferences; a missing id, or an id of zero or below, means
     * no user. A blank name or role falls back to a default, and an absent upload flag reads as
     * true. A relative avatar path is resolved against the current origin at read time, so the
     * result follows a later site switch.
     */
    fun cachedUser(): AuthUser? {
        val ctx = appContext ?: return null
        val prefs = authPrefs(ctx)
        val id = prefs.getLong(KEY_USER_ID, 0L)
        if (id <= 0L) return null

        return AuthUser(
            id = id,
            email = prefs.getString(KEY_USER_EMAIL, "")?.trim().orEmpty(),
            displayName = prefs.getString(KEY_USER_DISPLAY_NAME, "")?.trim()
                ?.takeIf { it.isNotBlank() } ?: "Пользователь",
            role = prefs.getString(KEY_USER_ROLE, "")?.trim()
                ?.takeIf { it.isNotBlank() } ?: "user",
            avatarUrl = prefs.getString(KEY_USER_AVATAR_URL, "")?.trim()
                .orEmpty()
                .let { if (it.isBlank()) "" else absoluteUrl(it) },
            canUploadTracks = prefs.getBoolean(KEY_USER_CAN_UPLOAD_TRACKS, true),
            isChatAdmin = prefs.getBoolean(KEY_USER_IS_CHAT_ADMIN, false)
        )
    }

    /**
     * Returns the stored value without trimming. The session writers in this object store only
     * trimmed, non-blank tokens.
     */
    private fun getToken(): String {
        val ctx = appContext ?: return ""
        return authPrefs(ctx).getString(KEY_TOKEN, "") ?: ""
    }

    private fun saveToken(token: String) {
        val clean = token.trim()
        if (clean.isBlank()) return
        val ctx = appContext ?: return
        ChatAuthSessionMutationGate.withAuthTransition {
            authPrefs(ctx).edit().putString(KEY_TOKEN, clean).apply()
        }
    }

    private fun saveCachedUser(user: AuthUser?) {
        val ctx = appContext ?: return
        ChatAuthSessionMutationGate.withAuthTransition {
            val editor = authPrefs(ctx).edit()

            if (user != null && user.id > 0L) {
                editor
                    .putLong(KEY_USER_ID, user.id)
                    .putString(KEY_USER_EMAIL, user.email.trim())
                    .putString(KEY_USER_DISPLAY_NAME, user.displayName.trim().ifBlank { "Пользователь" })
                    .putString(KEY_USER_ROLE, user.role.trim().ifBlank { "user" })
                    .putString(KEY_USER_AVATAR_URL, user.avatarUrl.trim())
                    .putBoolean(KEY_USER_CAN_UPLOAD_TRACKS, user.canUploadTracks)
                    .putBoolean(KEY_USER_IS_CHAT_ADMIN, user.isChatAdmin)
                    .apply()
            } else {
                editor
                    .remove(KEY_USER_ID)
                    .remove(KEY_USER_EMAIL)
                    .remove(KEY_USER_DISPLAY_NAME)
                    .remove(KEY_USER_ROLE)
                    .remove(KEY_USER_AVATAR_URL)
                    .remove(KEY_USER_CAN_UPLOAD_TRACKS)
                    .remove(KEY_USER_IS_CHAT_ADMIN)
                    .apply()
            }
        }
    }

    /**
     * Stores a newly issued token and its user with one editor, so a reader never sees the new
     * token paired with the previous user's fields. A blank token or a non-positive user id is
     * ignored and stored state stays as it was.
     */
    internal suspend fun saveAuthenticatedSession(
        token: String,
        user: AuthUser
    ) {
        val cleanToken = token.trim()
        if (cleanToken.isBlank() || user.id <= 0L) return

        // The early return on a missing context leaves withLock cleanly: withLock is inline and
        // releases the mutex in a finally block.
        authTransitionMutex.withLock {
            val ctx = appContext ?: return

            ChatAuthSessionMutationGate.withAuthTransition {
                // PageMemoryCache is cleared on each successful sign-in here. clearToken also
                // clears it, but only when a session is actually removed.
                PageMemoryCache.clear()
                authPrefs(ctx)
                    .edit()
                    .putString(KEY_TOKEN, cleanToken)
                    .putLong(KEY_USER_ID, user.id)
                    .putString(KEY_USER_EMAIL, user.email.trim())
                    .putString(KEY_USER_DISPLAY_NAME, user.displayName.trim().ifBlank { "Пользователь" })
                    .putString(KEY_USER_ROLE, user.role.trim().ifBlank { "user" })
                    .putString(KEY_USER_AVATAR_URL, user.avatarUrl.trim())
                    .putBoolean(KEY_USER_CAN_UPLOAD_TRACKS, user.canUploadTracks)
                    .putBoolean(KEY_USER_IS_CHAT_ADMIN, user.isChatAdmin)
                    .apply()
            }
        }
    }

    const val RADIO_STREAM_ORIGIN = "https://stream.radio.example"
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes. A body is rejected only when the running total goes past
     * this, so a body of exactly this size is still read.
     */
    private const val MAX_RESPONSE_BODY_BYTES = 2L * 1024L * 1024L

    /**
     * Applies a response's token and user only if the stored token still equals the one the
     * request was sent with. Example: a request sent with token A comes back after a logout has
     * removed A. The stored value "" differs from A, so false is returned and nothing is written,
     * and the old session is not brought back. A blank expectedAuthToken is rejected at once, and
     * a user with a non-positive id is treated as absent.
     */
    internal suspend fun applyAuthenticatedResponseStateIfCurrent(
        expectedAuthToken: String,
        responseAuthToken: String,
        user: AuthUser? = null,
    ): Boolean {
        val expected = expectedAuthToken.trim()
        if (expected.isBlank()) return false
        val cleanResponseToken = responseAuthToken.trim()
        val cleanUser = user?.takeIf { it.id > 0L }
        return authTransitionMutex.withLock {
            val ctx = appContext ?: return@withLock false
            ChatAuthSessionMutationGate.withAuthTransition {
                val prefs = authPrefs(ctx)
                // Stored and expected tokens are both trimmed before comparison, so surrounding
                // whitespace cannot make a current session look replaced.
                val currentToken = prefs.getString("app_token", "")?.trim().orEmpty()
                if (currentToken != expected) return@withAuthTransition false
                // A matching token with nothing new to store still yields true. Callers can
                // therefore tell "session still current" apart from "session replaced" even when
                // the response carried no token and no user.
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

    /**
     * Unlike cachedUser, this returns the avatar URL exactly as stored and reads an absent upload
     * flag as false. ownerDisplayName is always empty because it is never stored.
     */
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
     * With a null expectedToken the session is cleared whatever token is stored; otherwise it is
     * cleared only if that exact token is still current.
     */
    internal suspend fun clearToken(cleanupLocalState: Boolean = true, expectedToken: String? = null) {
        // Filled inside the gate block before the keys are removed, so the invalidation step after
        // it still knows whether a session existed and whose it was.
        var hadToken = false
        var oldOwnerAppUserId = 0L
        authTransitionMutex.withLock {
            val transitioned = ChatAuthSessionMutationGate.withAuthTransition {
                val ctx = appContext ?: return@withAuthTransition false
                val prefs = authPrefs(ctx)
                val currentToken = prefs.getString("app_token", "")?.trim().orEmpty()
                // Example: a request made with token A gets a 401 after a new login has stored B.
                // Passing A as expectedToken finds B, so nothing is removed and the newer session
                // survives.
                if (expectedToken != null && currentToken != expectedToken) {
                    return@withAuthTransition false
                }
                hadToken = currentToken.isNotBlank()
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
            if (transitioned && cleanupLocalState && (hadToken || oldOwnerAppUserId > 0L)) {
                // No callback runs when cleanupLocalState is false or when neither a token nor a
                // user id was stored. invoke returns Unit, never null, so the elvis fallback runs
                // only when no callback is set. The mutex is still held here, so the callback must
                // not call clearToken or any other function here that takes authTransitionMutex,
                // or it suspends forever.
                implicitAuthInvalidationCallback?.invoke(oldOwnerAppUserId)
                    ?: appContext?.let { ctx ->
                        ChatImplicitAuthInvalidationBoundary.handleInvalidation(ctx, oldOwnerAppUserId)
                    }
            }
        }
    }

    /**
     * Only a 401 whose body says auth_required, on a request that actually carried a token,
     * qualifies. Example: 401 with auth_required for an anonymous request gives false, and 401
     * with any other error code gives false as well.
     */
    internal fun shouldClearToken(responseCode: Int, json: JSONObject, requestAuthToken: String): Boolean =
        responseCode == 401 &&
            json.optString("error") == "auth_required" &&
            requestAuthToken.isNotBlank()

    /**
     * Rotates only the token and leaves the cached user as it is. The rotation is dropped when the
     * stored token no longer matches requestAuthToken.
     */
    internal suspend fun saveResponseTokenIfPresent(json: JSONObject, requestAuthToken: String) {
        val token = json.optString("token", "").trim()
        if (token.isNotBlank()) {
            applyAuthenticatedResponseStateIfCurrent(requestAuthToken, token)
        }
    }

    /**
     * Full http and https URLs pass through unchanged, and a protocol-relative value gets "https:"
     * put in front. Otherwise the value is joined to currentOrigin with exactly one slash:
     * "/img/a.jpg" becomes origin + "/img/a.jpg", and so does "img/a.jpg".
     */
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

    /**
     * Same rules as absoluteUrl, but paths resolve against RADIO_STREAM_ORIGIN. Any other value
     * containing "://" (a scheme other than http or https) yields "", so callers must treat an
     * empty result as unusable.
     */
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

    /**
     * HttpURLConnection throws IllegalStateException from setRequestProperty once connected, so
     * call this before connecting or reading the response. The returned token is the one actually
     * sent. Pass it on as requestAuthToken so that later session checks compare against what this
     * request carried.
     */
    internal fun applyDefaultHeaders(conn: HttpURLConnection): String {
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("User-Agent", "SampleApp-Android/0.1")
        return getToken().also { tk ->
            if (tk.isNotBlank()) conn.setRequestProperty("Authorization", "Bearer $tk")
        }
    }

    /**
     * Same shape as the server's own error replies, with ok set to false and a string error code,
     * so callers handle local and remote failures the same way.
     */
    private fun apiErrorJson(error: String): JSONObject =
        JSONObject().apply {
            put("ok", false)
            put("error", error)
        }

    /**
     * Reading responseCode sends the request if it has not been sent yet. IOExceptions from that
     * or from the stream reach the caller; only an oversized body and unparsable JSON are turned
     * into error objects. Examples: a 503 with an empty body gives "server_error", a 204 with an
     * empty body gives "empty_response", and a JSON array body gives "invalid_json".
     */
    internal fun readJsonResponse(conn: HttpURLConnection): Pair<Int, JSONObject> {
        val code = conn.responseCode
        // For non-2xx codes the body is on errorStream, which can be null when the server sent
        // none. readResponseBodyLimited treats null as an empty body.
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
        // An error field already in the body, including the local "invalid_json", is never
        // overwritten. Only bodies without one get a code from the status: 404 becomes "http_404"
        // and 502 becomes "server_error".
        if (!json.has("error")) {
            if (code in 500..599) {
                json.put("error", "server_error")
            } else if (code !in 200..299) {
                json.put("error", "http_$code")
            }
        }
        return code to json
    }

    /**
     * Reads in 16 KiB chunks and closes the stream through use, even when it throws.
     */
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
                // The total is checked before the chunk is copied, so at most one buffer's worth
                // past the limit is ever read and none of it is kept.
                if (total > MAX_RESPONSE_BODY_BYTES) throw ResponseTooLargeException()
                out.write(buffer, 0, read)
            }
            // Decoded as UTF-8 and trimmed, so a body of only whitespace counts as blank in
            // readJsonResponse.
            out.toString(Charsets.UTF_8.name()).trim()
        }
    }

    // The extension forms compile to the same JVM signature as the plain ones, hence their own names.
    @JvmName("applyDefaultHeadersTo")
    internal fun HttpURLConnection.applyDefaultHeaders(): String = applyDefaultHeaders(this)

    @JvmName("readJsonResponseOf")
    internal fun HttpURLConnection.readJsonResponse(): Pair<Int, JSONObject> = readJsonResponse(this)

    /**
     * HttpURLConnection throws ProtocolException from getOutputStream unless doOutput was set to
     * true. The caller also sets any Content-Type header before calling this. The stream is closed
     * afterwards, so the body cannot be appended to.
     */
    internal fun writeJsonBody(conn: HttpURLConnection, json: JSONObject) {
        conn.outputStream.use { output ->
            output.write(json.toString().toByteArray(Charsets.UTF_8))
            output.flush()
        }
    }

    /**
     * Returns null when there is no "user" object or its id is not positive. A field that is
     * present keeps its value even when empty; the defaults apply only when a key is missing. A
     * relative avatar is made absolute.
     */
    internal fun parseUser(json: JSONObject): AuthUser? {
        val user = json.optJSONObject("user") ?: return null
        val id = user.optLong("id", 0L)
        if (id <= 0L) return null
        // The snake_case key wins. The camelCase key is read only as its fallback, and false is
        // used when neither is present.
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

    /**
     * Private signal from readResponseBodyLimited to readJsonResponse, which turns it into
     * "response_too_large". It never leaves this object.
     */
    private class ResponseTooLargeException : Exception()


    /**
     * The suspend wrappers in this object run their blocking *Request work inside
     * withContext(Dispatchers.IO), so a caller on the main thread is suspended rather than
     * blocked.
     */
    suspend fun login(email: String, password: String): AuthResult {
        return withContext(Dispatchers.IO) {
            loginRequest(email, password)
        }
    }

    suspend fun register(displayName: String, email: String, password: String): AuthResult {
        return withContext(Dispatchers.IO) {
            registerRequest(displayName, email, password)
        }
    }

    suspend fun updateAccountProfile(context: Context, displayName: String, avatarUri: Uri?): AccountActionResult {
        return withContext(Dispatchers.IO) {
            // Context is passed last here. The argument order follows
            // updateAccountProfileRequest's declaration, not this function's.
            updateAccountProfileRequest(displayName, avatarUri, context)
        }
    }

    suspend fun changeAccountPassword(currentPassword: String, newPassword: String, repeatPassword: String): AccountActionResult {
        return withContext(Dispatchers.IO) {
            // The arguments are passed as new, repeat, current, unlike this function's parameter
            // order, so any change to changeAccountPasswordRequest's signature must keep the two
            // in step.
            changeAccountPasswordRequest(newPassword, repeatPassword, currentPassword)
        }
    }

    suspend fun requestPasswordReset(email: String): AuthResult {
        return withContext(Dispatchers.IO) {
            requestPasswordResetRequest(email)
        }
    }

    suspend fun me(): AuthResult {
        return withContext(Dispatchers.IO) {
            meRequest()
        }
    }

    suspend fun logout(): Boolean {
        return withContext(Dispatchers.IO) {
            logoutRequest()
        }
    }

    /**
     * Returns null for a non-positive id or a blank or missing stream_url, so list parsers can
     * drop unplayable entries. Every cover and avatar URL is made absolute, or left empty when
     * blank.
     */
    internal fun parseTrack(o: JSONObject): Track? {
        val id = o.optLong("id", 0L)
        if (id <= 0L) return null

        val streamUrl = absoluteUrl(o.optString("stream_url"))
        if (streamUrl.isBlank()) return null

        val title = o.optString("title", "Без названия")
        val artist = o.optString("artist", "ACME SOUND")
        val genre = o.optString("genre", "")
        val coverUrl = o.optString("cover_url", "").takeIf { it.isNotBlank() }?.let { absoluteUrl(it) } ?: ""
        val coverSmallUrl = o.optString("cover_small_url", "").takeIf { it.isNotBlank() }?.let { absoluteUrl(it) } ?: ""
        val coverMediumUrl = o.optString("cover_medium_url", "").takeIf { it.isNotBlank() }?.let { absoluteUrl(it) } ?: ""
        val coverBigUrl = o.optString("cover_big_url", "").takeIf { it.isNotBlank() }?.let { absoluteUrl(it) } ?: ""
        val durationSec = o.optInt("duration_sec", 0)
        val isFavorite = o.optBoolean("is_favorite", false)
        val favoritesCount = o.optInt("favorites_count", 0)
        // artist_id falls back to user_id and then to 0, and the avatar falls back from
        // artist_avatar_url to avatar_url in the same way.
        val artistId = o.optLong("artist_id", o.optLong("user_id", 0L))
        val artistProfileId = o.optLong("artist_profile_id", 0L)
        val artistAvatarUrl = o.optString("artist_avatar_url", o.optString("avatar_url", "")).takeIf { it.isNotBlank() }?.let { absoluteUrl(it) } ?: ""
        val description = o.optString("description", "")
        // coauthor_name falls back to description, so without coauthor_name both fields hold the
        // same text.
        val coauthorName = o.optString("coauthor_name", o.optString("description", ""))
        // When the field is not a boolean, optBoolean returns its fallback, which reads a numeric
        // 1 as true. So is_public: 1 and is_public: true both give true, and 0 or absent gives
        // false.
        val isPublic = o.optBoolean("is_public", o.optInt("is_public", 0) == 1)
        val hasLyrics = o.optBoolean("has_lyrics", o.optInt("has_lyrics", 0) == 1)

        return Track(id, title, artist, genre, streamUrl, coverUrl, coverSmallUrl, coverMediumUrl, coverBigUrl, durationSec, isFavorite, favoritesCount, artistId, artistProfileId, artistAvatarUrl, description, coauthorName, isPublic, hasLyrics)
    }


    suspend fun loadRadioNowPlaying(): RadioNowPlaying {
        return withContext(Dispatchers.IO) {
            loadRadioNowPlayingRequest()
        }
    }
    suspend fun search(query: String): SearchResult {
        return withContext(Dispatchers.IO) {
            searchRequest(query)
        }
    }

    suspend fun loadAuthors(): AuthorsResult {
        return withContext(Dispatchers.IO) {
            loadAuthorsRequest()
        }
    }

    suspend fun loadArtistPage(userId: Long, artistProfileId: Long = 0L): MyPageResult {
        return withContext(Dispatchers.IO) {
            loadArtistPageRequest(userId, artistProfileId)
        }
    }

    /**
     * Writes one text part: a boundary line, the disposition header, a blank line, the UTF-8 value
     * and CRLF. The value is written raw, so it must not contain the boundary. The closing
     * "--boundary--" line is written by neither multipart helper.
     */
    internal fun multipartWriteText(out: OutputStream, boundary: String, name: String, value: String) {
        out.write(("--$boundary\r\n").toByteArray(Charsets.UTF_8))
        out.write(("Content-Disposition: form-data; name=\"$name\"\r\n\r\n").toByteArray(Charsets.UTF_8))
        out.write(value.toByteArray(Charsets.UTF_8))
        out.write("\r\n".toByteArray(Charsets.UTF_8))
    }

    // Size reported by the content provider, or 0 when it is unknown or the query fails.
    internal fun queryUriSize(context: Context, uri: Uri): Long {
        return runCatching {
            context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.SIZE),
                null,
                null,
                null
            )?.use { cursor ->
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                // A negative size from the provider is clamped to 0. An empty cursor also gives 0,
                // because moveToFirst returns false.
                if (sizeIndex >= 0 && cursor.moveToFirst() && !cursor.isNull(sizeIndex)) {
                    cursor.getLong(sizeIndex).coerceAtLeast(0L)
                } else {
                    0L
                }
            } ?: 0L
        }.getOrDefault(0L)
    }

    /**
     * Writes one file part: headers first, then the content streamed in DEFAULT_BUFFER_SIZE
     * chunks, so the file is never held in memory whole.
     */
    internal fun multipartWriteFile(
        context: Context,
        out: OutputStream,
        boundary: String,
        name: String,
        uri: Uri,
        fallbackFileName: String,
        fallbackMime: String,
        onBytesWritten: ((Int) -> Unit)? = null
    ) {
        val mimeType = context.contentResolver.getType(uri)?.trim()?.takeIf { it.isNotBlank() } ?: fallbackMime
        // Double quotes are stripped so the filename cannot end the quoted header value early. A
        // name that is blank afterwards becomes upload.bin.
        val fileName = fallbackFileName.replace("\"", "").ifBlank { "upload.bin" }

        out.write(("--$boundary\r\n").toByteArray(Charsets.UTF_8))
        out.write(("Content-Disposition: form-data; name=\"$name\"; filename=\"$fileName\"\r\n").toByteArray(Charsets.UTF_8))
        out.write(("Content-Type: $mimeType\r\n\r\n").toByteArray(Charsets.UTF_8))

        // The input stream is opened only after the part headers are written. A failure here
        // throws with "file_open_failed" after those headers are already on out, so the request
        // body cannot be reused.
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IllegalStateException("file_open_failed")

        input.use { stream ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = stream.read(buffer)
                if (read <= 0) break
                out.write(buffer, 0, read)
                // Called once per chunk with that chunk's byte count, not a running total; callers
                // add the counts up for progress.
                onBytesWritten?.invoke(read)
            }
        }

        // Ends this part with CRLF. The next part's boundary, or the closing boundary, is the
        // caller's to write.
        out.write("\r\n".toByteArray(Charsets.UTF_8))
    }

    /**
     * Requires a positive artist_profile_id and a display name that is not blank after trimming,
     * and returns null otherwise. Counts default to 0 and a relative avatar is made absolute.
     */
    private fun parseArtistProfile(json: JSONObject): ArtistProfile? {
        val artistProfileId = json.optLong("artist_profile_id", 0L).coerceAtLeast(0L)
        if (artistProfileId <= 0L) return null

        val displayName = json.optString("display_name", "").trim()
        if (displayName.isBlank()) return null

        return ArtistProfile(
            artistProfileId = artistProfileId,
            displayName = displayName,
            avatarUrl = json.optString("avatar_url", "").takeIf { it.isNotBlank() }?.let { absoluteUrl(it) }.orEmpty(),
            tracksCount = json.optInt("tracks_count", 0),
            albumsCount = json.optInt("albums_count", 0)
        )
    }

    /**
     * Entries that are not objects, or that fail parseArtistProfile, are skipped. A missing
     * "artists" array gives an empty list.
     */
    internal fun parseArtistProfilesResult(json: JSONObject): ArtistProfilesResult {
        val items = json.optJSONArray("artists")
        val artists = buildList {
            if (items != null) {
                for (i in 0 until items.length()) {
                    val item = items.optJSONObject(i) ?: continue
                    val profile = parseArtistProfile(item) ?: continue
                    add(profile)
                }
            }
        }

        // ok is always true here and the server's error field is not read, so the caller checks
        // for failure before calling this parser.
        return ArtistProfilesResult(
            ok = true,
            artists = artists,
            artist = json.optJSONObject("artist")?.let { parseArtistProfile(it) },
            error = ""
        )
    }

    /**
     * userId 0 with auth headers; loadPublicArtistProfilesForUser is the variant that sends none.
     */
    suspend fun loadArtistProfiles(): ArtistProfilesResult {
        return loadArtistProfilesForUser(0L)
    }

    suspend fun loadPublicArtistProfilesForUser(userId: Long): ArtistProfilesResult {
        return loadArtistProfilesForUser(userId, includeAuthHeaders = false)
    }

    suspend fun loadArtistProfilesForUser(userId: Long, includeAuthHeaders: Boolean = true): ArtistProfilesResult {
        return withContext(Dispatchers.IO) {
            loadArtistProfilesForUserRequest(userId, includeAuthHeaders)
        }
    }

    suspend fun createArtistProfile(context: Context, displayName: String, avatarUri: Uri?): ArtistProfilesResult {
        return saveArtistProfile(context, "create", 0L, displayName, avatarUri)
    }

    suspend fun updateArtistProfile(context: Context, artistProfileId: Long, displayName: String, avatarUri: Uri?): ArtistProfilesResult {
        return saveArtistProfile(context, "update", artistProfileId, displayName, avatarUri)
    }

    /**
     * Shared by create and update. Create passes 0 for artistProfileId, and the action string
     * picks the operation.
     */
    private suspend fun saveArtistProfile(context: Context, action: String, artistProfileId: Long, displayName: String, avatarUri: Uri?): ArtistProfilesResult {
        return withContext(Dispatchers.IO) {
            saveArtistProfileRequest(displayName, action, artistProfileId, avatarUri, context)
        }
    }

    suspend fun deleteArtistProfile(artistProfileId: Long): ArtistProfilesResult {
        return withContext(Dispatchers.IO) {
            deleteArtistProfileRequest(artistProfileId)
        }
    }

    suspend fun loadUploadArtists(): UploadArtistsResult {
        return withContext(Dispatchers.IO) {
            loadUploadArtistsRequest()
        }
    }

    suspend fun uploadContestTrack(
        context: Context,
        title: String,
        lyrics: String,
        sunoUrl: String = "",
        trackUri: Uri,
        coverUri: Uri,
        onProgress: ((sent: Int, sentBytes: Long, totalBytes: Long) -> Unit)? = null
    ): UploadTrackResult {
        return withContext(Dispatchers.IO) {
            uploadContestTrackRequest(context, trackUri, coverUri, onProgress, title, lyrics, sunoUrl)
        }
    }

    suspend fun loadAboutInfo(): AboutInfoResult {
        return withContext(Dispatchers.IO) {
            loadAboutInfoRequest()
        }
    }

    suspend fun loadTrackLyrics(trackId: Long): TrackLyricsResult {
        return withContext(Dispatchers.IO) {
            loadTrackLyricsRequest(trackId)
        }
    }

    suspend fun uploadTrack(
        context: Context,
        title: String,
        genre: String,
        artistProfileId: Long,
        isPublic: Boolean,
        coauthorName: String,
        lyrics: String,
        trackUri: Uri,
        coverUri: Uri?,
        onProgress: ((sent: Int, sentBytes: Long, totalBytes: Long) -> Unit)? = null
    ): UploadTrackResult {
        return withContext(Dispatchers.IO) {
            uploadTrackRequest(context, trackUri, coverUri, onProgress, title, genre, artistProfileId, isPublic, coauthorName, lyrics)
        }
    }

    suspend fun editMyTrack(
        context: Context,
        trackId: Long,
        title: String,
        genre: String,
        artistProfileId: Long,
        coauthorName: String,
        isPublic: Boolean,
        coverUri: Uri?
    ): EditTrackResult {
        return withContext(Dispatchers.IO) {
            editMyTrackRequest(trackId, title, genre, artistProfileId, coauthorName, isPublic, coverUri, context)
        }
    }

    suspend fun createMyAlbum(
        context: Context,
        title: String,
        artistProfileId: Long,
        isPublic: Boolean,
        coverUri: Uri?
    ): AlbumActionResult {
        return withContext(Dispatchers.IO) {
            createMyAlbumRequest(title, artistProfileId, isPublic, coverUri, context)
        }
    }

    suspend fun editMyAlbum(
        context: Context,
        albumId: Long,
        title: String,
        isPublic: Boolean,
        coverUri: Uri?
    ): AlbumActionResult {
        return withContext(Dispatchers.IO) {
            editMyAlbumRequest(albumId, title, isPublic, coverUri, context)
        }
    }

    suspend fun deleteMyAlbum(albumId: Long): AlbumActionResult {
        return withContext(Dispatchers.IO) {
            deleteMyAlbumRequest(albumId)
        }
    }

    suspend fun moveMyTrackToAlbum(trackId: Long, albumId: Long): MoveTrackAlbumResult {
        return withContext(Dispatchers.IO) {
            moveMyTrackToAlbumRequest(trackId, albumId)
        }
    }

    suspend fun deleteMyTrack(trackId: Long): DeleteTrackResult {
        return withContext(Dispatchers.IO) {
            deleteMyTrackRequest(trackId)
        }
    }

    /**
     * The same request as loadArtistPage, with 0 for both ids.
     */
    suspend fun loadMyPage(): MyPageResult = loadArtistPage(0L, 0L)

    suspend fun loadMyAlbum(albumId: Long): AlbumPageResult {
        return withContext(Dispatchers.IO) {
            loadMyAlbumRequest(albumId)
        }
    }

    suspend fun loadGenres(): GenresResult {
        return withContext(Dispatchers.IO) {
            loadGenresRequest()
        }
    }

    data class Album(
        val id: Long,
        val title: String,
        val coverUrl: String,
        val tracksCount: Int,
        val isPublic: Boolean = true
    )

    data class AboutInfoResult(
        val ok: Boolean,
        val enabled: Boolean = false,
        val title: String = "О нас",
        val aboutText: String = "",
        val legalText: String = "",
        val updatedAt: String = "",
        val error: String = ""
    )

    data class AccountActionResult(
        val ok: Boolean,
        val user: AuthUser? = null,
        val error: String = ""
    )

    /**
     * By default this asks for the "new" section, 30 items from offset 0, with no genre filter.
     * The arguments are passed on in loadTracksPage's own order.
     */
    suspend fun loadTracks(
        section: String = "new",
        limit: Int = 30,
        offset: Int = 0,
        genres: List<String> = emptyList()
    ): TracksPage = withContext(Dispatchers.IO) {
        loadTracksPage(limit, offset, genres, section)
    }

    /**
     * Takes the same parameters as loadTracks but yields only a PageVersionResult, not the tracks.
     */
    suspend fun loadTracksVersion(
        section: String = "new",
        limit: Int = 30,
        offset: Int = 0,
        genres: List<String> = emptyList()
    ): PageVersionResult = withContext(Dispatchers.IO) {
        loadTracksVersionPage(limit, offset, genres, section)
    }

    suspend fun loadArtistPageVersion(
        userId: Long,
        artistProfileId: Long = 0L
    ): PageVersionResult = withContext(Dispatchers.IO) {
        loadArtistPageVersionPage(userId, artistProfileId)
    }

    suspend fun loadMyPageVersion(): PageVersionResult = loadArtistPageVersion(0L, 0L)

    suspend fun loadMyAlbumVersion(albumId: Long): PageVersionResult = withContext(Dispatchers.IO) {
        loadMyAlbumVersionPage(albumId)
    }

    suspend fun toggleFavorite(trackId: Long): FavoriteResult = withContext(Dispatchers.IO) {
        toggleFavoriteRequest(trackId)
    }

    suspend fun hideTrack(trackId: Long): HiddenTrackResult = withContext(Dispatchers.IO) {
        hideTrackRequest(trackId)
    }

    /**
     * Returns null when the embedded track fails parseTrack. authors defaults to the track's
     * artist, and the rank, rating and result numbers default to 0.
     */
    internal fun parseContestTrack(o: JSONObject): ContestTrack? {
        val t = parseTrack(o) ?: return null
        return ContestTrack(
            track = t,
            publicNumber = o.optInt("public_number", 0),
            authors = o.optString("authors", t.artist),
            isOwn = o.optBoolean("is_own", false),
            voteRank = o.optInt("vote_rank", 0),
            personalRating = o.optInt("personal_rating", 0),
            createdAt = o.optString("created_at", ""),
            resultPlace = o.optInt("result_place", 0),
            resultPoints = o.optInt("result_points", 0),
            resultVotes = o.optInt("result_votes", 0)
        )
    }

    /**
     * A voter is kept if it has either a positive id or a non-blank name. Its items are added
     * without filtering, missing fields default to 0 or "", and a missing "items" array gives an
     * empty list.
     */
    internal fun parseContestVoteBreakdownUser(o: JSONObject): ContestVoteBreakdownUser? {
        val voterId = o.optLong("voter_id", 0L)
        val voterName = o.optString("voter_name", "").trim()
        if (voterId <= 0L && voterName.isBlank()) return null
        val items = mutableListOf<ContestVoteBreakdownItem>()
        val a = o.optJSONArray("items")
        if (a != null) for (i in 0 until a.length()) {
            val x = a.optJSONObject(i) ?: continue
            items.add(
                ContestVoteBreakdownItem(
                    x.optInt("vote_rank", 0),
                    x.optLong("track_id", 0L),
                    x.optInt("public_number", 0),
                    x.optString("track_title", ""),
                    x.optString("track_authors", "")
                )
            )
        }
        return ContestVoteBreakdownUser(voterId = voterId, voterName = voterName, items = items)
    }

    suspend fun checkAppUpdate(): AppUpdateInfo = withContext(Dispatchers.IO) {
        checkAppUpdateRequest()
    }

    suspend fun loadContest(): ContestPageResult = withContext(Dispatchers.IO) {
        loadContestPage()
    }

    /**
     * The remove flag is passed first, matching contestVoteRequest's own parameter order.
     */
    suspend fun contestVote(trackId: Long, rank: Int, remove: Boolean = false): ContestVoteResult = withContext(Dispatchers.IO) {
        contestVoteRequest(remove, trackId, rank)
    }

    suspend fun setContestTrackRating(trackId: Long, rating: Int): Boolean = withContext(Dispatchers.IO) {
        setContestRating(trackId, rating)
    }

    /**
     * Requires a positive id. absoluteUrl turns a blank cover_url into "", so coverUrl is either
     * empty or absolute.
     */
    internal fun parsePlaylist(o: JSONObject): Playlist? {
        val id = o.optLong("id", 0)
        if (id <= 0) return null
        return Playlist(
            id = id,
            title = o.optString("title", "Плейлист"),
            tracksCount = o.optInt("tracks_count", 0),
            coverUrl = absoluteUrl(o.optString("cover_url", ""))
        )
    }

    suspend fun loadPlaylists(): PlaylistsResult = withContext(Dispatchers.IO) {
        loadPlaylistsPage()
    }

    suspend fun loadPlaylistTracks(playlistId: Long): PlaylistTracksResult = withContext(Dispatchers.IO) {
        loadPlaylistTracksPage(playlistId)
    }

    suspend fun createPlaylist(title: String): PlaylistActionResult = withContext(Dispatchers.IO) {
        createPlaylistRequest(title)
    }

    /**
     * Shared by the playlist actions below. Each builds a JSON body whose "action" field picks the
     * operation.
     */
    private suspend fun playlistPostAction(body: JSONObject): PlaylistActionResult = withContext(Dispatchers.IO) {
        postPlaylistAction(body)
    }

    suspend fun addTrackToPlaylist(playlistId: Long, trackId: Long): PlaylistActionResult {
        val body = JSONObject().apply {
            put("action", "add_track")
            put("playlist_id", playlistId)
            put("track_id", trackId)
        }
        return playlistPostAction(body)
    }

    /**
     * The title is trimmed before sending; an empty result is still sent.
     */
    suspend fun renamePlaylist(playlistId: Long, title: String): PlaylistActionResult {
        val body = JSONObject().apply {
            put("action", "rename")
            put("playlist_id", playlistId)
            put("title", title.trim())
        }
        return playlistPostAction(body)
    }

    suspend fun deletePlaylist(playlistId: Long): PlaylistActionResult {
        val body = JSONObject().apply {
            put("action", "delete")
            put("playlist_id", playlistId)
        }
        return playlistPostAction(body)
    }

    suspend fun removeTrackFromPlaylist(playlistId: Long, trackId: Long): PlaylistActionResult {
        val body = JSONObject().apply {
            put("action", "remove_track")
            put("playlist_id", playlistId)
            put("track_id", trackId)
        }
        return playlistPostAction(body)
    }

    data class AlbumActionResult(
        val ok: Boolean,
        val album: Album? = null,
        val error: String = ""
    )

    data class AlbumPageResult(
        val ok: Boolean,
        val user: AuthUser? = null,
        val album: Album? = null,
        val tracks: List<Track> = emptyList(),
        val error: String = "",
        val pageVersion: String = ""
    )

    data class AppUpdateInfo(
        val ok: Boolean,
        val latestVersionCode: Int = 0,
        val latestVersionName: String = "",
        val minSupportedVersionCode: Int = 0,
        val forceUpdate: Boolean = false,
        val apkUrl: String = "",
        val message: String = "",
        val requiredMessage: String = "",
        val error: String = ""
    )

    data class ArtistProfile(
        val artistProfileId: Long,
        val displayName: String,
        val avatarUrl: String = "",
        val tracksCount: Int = 0,
        val albumsCount: Int = 0
    )

    data class ArtistProfilesResult(
        val ok: Boolean,
        val artists: List<ArtistProfile> = emptyList(),
        val artist: ArtistProfile? = null,
        val error: String = ""
    )

    data class AuthResult(
        val ok: Boolean,
        val token: String = "",
        val user: AuthUser? = null,
        val error: String = "",
    )

    /**
     * The one User implementation here; cachedUser, getCurrentUser, parseUser and User.invoke all
     * build this type.
     */
    data class AuthUser(
        override val id: Long,
        override val email: String,
        override val displayName: String,
        override val role: String,
        override val avatarUrl: String,
        override val ownerDisplayName: String = "",
        override val canUploadTracks: Boolean = true,
        override val isChatAdmin: Boolean = false,
    ) : User

    data class AuthorsResult(
        val ok: Boolean,
        val authors: List<SearchArtist> = emptyList(),
        val error: String = "",
    )

    data class ContestPageResult(
        val ok: Boolean,
        val contestId: Long = 0L,
        val title: String = "Мясорубка",
        val rules: String = "",
        val status: String = "",
        val votingEnabled: Boolean = false,
        val contestFinished: Boolean = false,
        val isAuthenticated: Boolean = false,
        val isParticipant: Boolean = false,
        val votesCount: Int = 0,
        val maxRanks: Int = 0,
        val items: List<ContestTrack> = emptyList(),
        val voteBreakdown: List<ContestVoteBreakdownUser> = emptyList(),
        val error: String = "",
    )

    /**
     * personalRating is a var, so a held ContestTrack can be updated in place. As a data class
     * property it is part of equals and hashCode, so changing it while the object is a key in a
     * hash-based collection makes it unfindable.
     */
    data class ContestTrack(
        val track: Track,
        val publicNumber: Int,
        val authors: String,
        val isOwn: Boolean,
        val voteRank: Int,
        var personalRating: Int = 0,
        val createdAt: String = "",
        val resultPlace: Int = 0,
        val resultPoints: Int = 0,
        val resultVotes: Int = 0
    )

    data class ContestVoteBreakdownItem(
        val voteRank: Int,
        val trackId: Long = 0L,
        val publicNumber: Int,
        val trackTitle: String,
        val trackAuthors: String
    )

    data class ContestVoteBreakdownUser(
        val voterId: Long,
        val voterName: String,
        val items: List<ContestVoteBreakdownItem> = emptyList()
    )

    data class ContestVoteResult(
        val ok: Boolean,
        val votesCount: Int = 0,
        val rank: Int = 0,
        val maxRanks: Int = 0,
        val error: String = ""
    )

    data class DeleteTrackResult(
        val ok: Boolean,
        val trackId: Long = 0L,
        val error: String = ""
    )

    data class EditTrackResult(
        val ok: Boolean,
        val track: Track? = null,
        val error: String = ""
    )

    data class Playlist(
        val id: Long,
        val title: String,
        val tracksCount: Int,
        val coverUrl: String = ""
    )

    data class MyPageResult(
        val ok: Boolean,
        val user: AuthUser? = null,
        val albums: List<Album> = emptyList(),
        val tracks: List<Track> = emptyList(),
        val error: String = "",
        val pageVersion: String = ""
    )

    data class PageVersionResult(
        val ok: Boolean,
        val pageVersion: String = "",
        val error: String = ""
    )

    data class FavoriteResult(
        val ok: Boolean,
        val isFavorite: Boolean,
        val favoritesCount: Int,
        val error: String = ""
    )

    data class GenresResult(
        val ok: Boolean,
        val genres: List<String> = emptyList(),
        val error: String = ""
    )

    data class HiddenTrackResult(
        val ok: Boolean,
        val trackId: Long = 0L,
        val hidden: Boolean = false,
        val error: String = ""
    )

    data class MoveTrackAlbumResult(
        val ok: Boolean,
        val trackId: Long = 0L,
        val albumId: Long = 0L,
        val error: String = ""
    )

    data class SearchArtist(
        val id: Long,
        val artistProfileId: Long,
        val displayName: String,
        val avatarUrl: String,
        val tracksCount: Int,
    )

    data class SearchResult(
        val ok: Boolean,
        val query: String = "",
        val artists: List<SearchArtist> = emptyList(),
        val tracks: List<Track> = emptyList(),
        val error: String = "",
    )

    data class PlaylistsResult(
        val ok: Boolean,
        val items: List<Playlist> = emptyList(),
        val error: String = "",
    )

    data class PlaylistTracksResult(
        val ok: Boolean,
        val playlist: Playlist? = null,
        val tracks: List<Track> = emptyList(),
        val error: String = "",
    )

    data class PlaylistActionResult(
        val ok: Boolean,
        val playlist: Playlist? = null,
        val alreadyExists: Boolean = false,
        val error: String = "",
    )

    /**
     * The defaults let a failed request still produce a displayable value. The streamUrl default
     * is RADIO_STREAM_ORIGIN with a trailing slash, written out as a literal.
     */
    data class RadioNowPlaying(
        val ok: Boolean,
        val title: String = "RADIO SAMPLE",
        val artist: String = "SAMPLE MEDIA",
        val coverUrl: String = "",
        val streamUrl: String = "https://stream.radio.example/",
        val startedAt: Long = 0,
        val error: String = "",
    )


    /**
     * Has no ok flag; a non-empty error stands for failure.
     */
    data class TracksPage(val items: List<Track>, val hasMore: Boolean, val error: String = "", val pageVersion: String = "")
    data class TrackLyricsResult(
        val ok: Boolean,
        val trackId: Long = 0L,
        val title: String = "",
        val artist: String = "",
        val hasLyrics: Boolean = false,
        val lyrics: String = "",
        val showRights: Boolean = true,
        val rightsNotice: String = "",
        val rightsOwner: String = "",
        val error: String = ""
    )

    data class UploadArtist(
        val artistProfileId: Long,
        val displayName: String,
        val avatarUrl: String = "",
        val isPrimary: Boolean = false
    )

    data class UploadArtistsResult(val ok: Boolean, val artists: List<UploadArtist> = emptyList(), val error: String = "")
    data class UploadTrackResult(val ok: Boolean, val trackId: Long = 0L, val publicNumber: Int = 0, val error: String = "")
    /**
     * The companion invoke lets code write User(...) and get an AuthUser. It defaults to id 0,
     * role "user" and upload allowed, unless other values are given.
     */
    interface User {
        val id: Long
        val email: String
        val displayName: String
        val role: String
        val avatarUrl: String
        val ownerDisplayName: String
        val canUploadTracks: Boolean
        val isChatAdmin: Boolean

        companion object {
            operator fun invoke(
                id: Long = 0L,
                email: String = "",
                displayName: String = "",
                role: String = "user",
                avatarUrl: String = "",
                ownerDisplayName: String = "",
                canUploadTracks: Boolean = true,
                isChatAdmin: Boolean = false
            ): AuthUser = AuthUser(id, email, displayName, role, avatarUrl, ownerDisplayName, canUploadTracks, isChatAdmin)
        }
    }
}
