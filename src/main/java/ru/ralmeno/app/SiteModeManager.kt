package ru.ralmeno.app

import android.content.Context

object SiteModeManager {
    private const val PREFS_NAME = "site_mode_prefs"
    private const val KEY_ACTIVE_SITE = "active_site_mode"
    // Unified auth: GRIND and DREAM share the same auth prefs.
    // site_mode_prefs (which site is active) stays separate.
    private const val UNIFIED_AUTH_PREFS = "grind_media_auth"
    private const val LEGACY_DREAM_AUTH_PREFS = "dream_media_auth"

    /**
     * The field is volatile so other threads see the latest mode. setSiteMode still does its check
     * and write without locking.
     */
    @Volatile
    var currentMode: SiteMode = SiteMode.GRIND
        private set

    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
        // Before init, appContext is null. Mode changes then stay in memory only.
        val prefs = appContext!!.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val saved = prefs.getString(KEY_ACTIVE_SITE, SiteMode.GRIND.id)
        currentMode = SiteMode.fromId(saved)
        // Migration: if the legacy dream_media_auth prefs hold a token but
        // the unified prefs don't, copy all legacy auth keys into the unified
        // prefs. No-op once the unified prefs have a token. The legacy prefs
        // file is left in place.
        try {
            val unified = AuthSecurePrefs.get(appContext!!, UNIFIED_AUTH_PREFS)
            val unifiedToken = unified.getString("auth_token", "").orEmpty()
            if (unifiedToken.isBlank()) {
                val legacy = AuthSecurePrefs.get(appContext!!, LEGACY_DREAM_AUTH_PREFS)
                val legacyToken = legacy.getString("auth_token", "").orEmpty()
                if (legacyToken.isNotBlank()) {
                    val editor = unified.edit()
                    // Values of any type not listed below, such as string sets, are skipped and
                    // not copied.
                    for ((key, value) in legacy.all) {
                        when (value) {
                            is String -> editor.putString(key, value)
                            is Int -> editor.putInt(key, value)
                            is Long -> editor.putLong(key, value)
                            is Float -> editor.putFloat(key, value)
                            is Boolean -> editor.putBoolean(key, value)
                        }
                    }
                    // apply writes asynchronously. A failure during the write is not caught by the
                    // surrounding try.
                    editor.apply()
                }
            }
        } catch (_: Throwable) {
            // Best-effort migration; errors are ignored.
        }
    }

    fun setSiteMode(mode: SiteMode) {
        // Setting the current mode again returns early, so nothing is written.
        if (currentMode == mode) return
        currentMode = mode
        // If init has not run yet, the new mode is kept in memory but not persisted.
        val context = appContext ?: return
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ACTIVE_SITE, mode.id)
            .apply()
    }

    val currentOrigin: String get() = currentMode.origin

    fun getContestMenuTitle(): String = currentMode.contestMenuTitle

    /**
     * This always returns the unified name, whatever the current mode is, unlike
     * SiteMode.authPrefsName.
     */
    val authPrefsName: String get() = UNIFIED_AUTH_PREFS
}
