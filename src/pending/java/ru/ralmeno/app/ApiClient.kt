package ru.ralmeno.app

import android.content.Context
import android.content.SharedPreferences
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object ApiClient {
    private const val PREFS = "grind_media_auth"
    private const val KEY_TOKEN = "app_token"
    private const val KEY_USER_ID = "auth_user_id"
    private const val KEY_USER_EMAIL = "auth_user_email"
    private const val KEY_USER_DISPLAY_NAME = "auth_user_display_name"
    private const val KEY_USER_ROLE = "auth_user_role"
    private const val KEY_USER_AVATAR_URL = "auth_user_avatar_url"
    private const val KEY_USER_CAN_UPLOAD_TRACKS = "auth_user_can_upload_tracks"
    private const val KEY_USER_IS_CHAT_ADMIN = "auth_user_is_chat_admin"
    /**
     * 2 MiB, that is 2 * 1024 * 1024 bytes.
     */
    private const val MAX_JSON_RESPONSE_BYTES = 2097152L
    private const val RADIO_ORIGIN = "https://radio-stream.example"
    private const val RADIO_DEFAULT_STREAM = "$RADIO_ORIGIN/"
    private const val RADIO_NOW_PLAYING = "$RADIO_ORIGIN/api/now-playing.php"

    /**
     * Read on every access, so all endpoint getters below follow a site-mode switch without
     * restarting.
     */
    val currentOrigin: String
        get() = SiteModeManager.currentOrigin

    private val BASE: String
        get() = "$currentOrigin/api/tracks.php"

    private val FAVORITE_TOGGLE: String
        get() = "$currentOrigin/api/favorite_toggle.php"

    private val HIDDEN_TRACK_TOGGLE: String
        get() = "$currentOrigin/api/hidden_track_toggle.php"

    private val AUTH_LOGIN: String
        get() = "$currentOrigin/api/auth_login.php"

    private val AUTH_REGISTER: String
        get() = "$currentOrigin/api/auth_register.php"

    private val AUTH_PASSWORD_RESET_REQUEST: String
        get() = "$currentOrigin/api/auth_password_reset_request.php"

    private val AUTH_ME: String
        get() = "$currentOrigin/api/me.php"

    private val AUTH_LOGOUT: String
        get() = "$currentOrigin/api/auth_logout.php"

    private val ACCOUNT_PROFILE_UPDATE: String
        get() = "$currentOrigin/api/account_profile_update.php"

    private val ACCOUNT_PASSWORD_CHANGE: String
        get() = "$currentOrigin/api/account_password_change.php"

    private val MY_PAGE: String
        get() = "$currentOrigin/api/my_page.php"

    private val SEARCH: String
        get() = "$currentOrigin/api/search.php"

    private val AUTHORS: String
        get() = "$currentOrigin/api/authors.php"

    private val PLAYLISTS: String
        get() = "$currentOrigin/api/playlists.php"

    private val CONTEST: String
        get() = "$currentOrigin/api/contest.php"

    private val APP_UPDATE: String
        get() = "$currentOrigin/api/app_update.php"

    private val UPLOAD_TRACK: String
        get() = "$currentOrigin/api/upload_track.php"

    private val UPLOAD_CONTEST_TRACK: String
        get() = "$currentOrigin/api/upload_contest_track.php"

    private val TRACK_LYRICS: String
        get() = "$currentOrigin/api/track_lyrics.php"

    private val ABOUT_INFO: String
        get() = "$currentOrigin/api/about.php"

    private val UPLOAD_ARTISTS: String
        get() = "$currentOrigin/api/upload_artists.php"

    private val ARTIST_PROFILES: String
        get() = "$currentOrigin/api/artist_profiles.php"

    private val EDIT_MY_TRACK: String
        get() = "$currentOrigin/api/edit_my_track.php"

    private val DELETE_MY_TRACK: String
        get() = "$currentOrigin/api/delete_my_track.php"

    private val MOVE_MY_TRACK_ALBUM: String
        get() = "$currentOrigin/api/move_my_track_album.php"

    private val CREATE_MY_ALBUM: String
        get() = "$currentOrigin/api/create_my_album.php"

    private val EDIT_MY_ALBUM: String
        get() = "$currentOrigin/api/edit_my_album.php"

    private val DELETE_MY_ALBUM: String
        get() = "$currentOrigin/api/delete_my_album.php"

    private var appContext: Context? = null

    /**
     * Volatile, so a callback set on one thread is seen by readers on other threads.
     */
    @Volatile
    private var implicitAuthInvalidationCallback: (suspend (Long) -> Unit)? = null
    /**
     * Serializes saveAuthenticatedSession calls, so two logins cannot interleave their writes.
     */
    private val authTransitionMutex = Mutex()

    init {
        // Install a process-wide cookie store unless one is already set.
        if (CookieHandler.getDefault() == null) {
            // A null store makes CookieManager use its default in-memory store, so cookies do not
            // outlive the process. ACCEPT_ALL keeps cookies from any host.
            CookieHandler.setDefault(
                CookieManager(null, CookiePolicy.ACCEPT_ALL)
            )
        }
    }

    fun init(context: Context) {
        // Only the application context is kept, so this object does not hold on to an Activity.
        appContext = context.applicationContext
        SiteModeManager.init(context)
    }

    internal fun appContextOrNull(): Context? = appContext

    internal fun setImplicitAuthInvalidationCallback(callback: (suspend (Long) -> Unit)?) {
        implicitAuthInvalidationCallback = callback
    }

    private fun authPrefs(ctx: Context): SharedPreferences {
        // The prefs file name comes from SiteModeManager, so each site mode keeps its own token
        // and user.
        return AuthSecurePrefs.get(ctx, SiteModeManager.authPrefsName)
    }

    fun hasToken(): Boolean = getToken().isNotBlank()

    internal fun currentAuthToken(): String = getToken()

    fun cachedUser(): AuthUser? {
        val ctx = appContext ?: return null
        val prefs = authPrefs(ctx)
        val id = prefs.getLong(KEY_USER_ID, 0L)
        // A missing key reads as 0, so a user id <= 0 means no cached user.
        if (id <= 0L) return null

        // Blank name and role fall back to the same defaults saveCachedUser writes.
        // canUploadTracks is true when its key is absent, and a relative avatar path is made
        // absolute on read.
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

    private fun getToken(): String {
        val ctx = appContext ?: return ""
        // With no context or no stored value the result is "", which hasToken treats as signed
        // out.
        return authPrefs(ctx).getString(KEY_TOKEN, "") ?: ""
    }

    private fun saveToken(token: String) {
        val clean = token.trim()
        // A blank token is ignored here. It does not clear a token that is already stored.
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

            // A null user or one with id <= 0 removes every user key. The token is left in place.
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

    internal suspend fun saveAuthenticatedSession(
        token: String,
        user: AuthUser
    ) {
        val cleanToken = token.trim()
        // A blank token or a non-positive user id is dropped silently, before the lock is taken,
        // and the stored session is left unchanged.
        if (cleanToken.isBlank() || user.id <= 0L) return

        authTransitionMutex.withLock {
            // This return leaves the whole function from inside the inline withLock; the lock is
            // still released.
            val ctx = appContext ?: return

            ChatAuthSessionMutationGate.withAuthTransition {
                // The page cache is cleared inside the same auth transition that stores the new
                // token and user, so no step can observe the old cache together with the new
                // session.
                PageMemoryCache.clear()
                // Token and every user field go through one editor, so a single apply() publishes
                // them together. apply() updates the in-memory prefs at once and writes to disk
                // later.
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

}
