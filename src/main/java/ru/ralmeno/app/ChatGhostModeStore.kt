/*
 * Keeps a per-user ghost-mode flag, caching one user's value in two atomics and persisting each
 * user's choice in SharedPreferences under a key ending with the user id. Reads try the cache,
 * then preferences (which refill the cache), then a default that is true only for user id 1.
 * setGhostActive, toggle and reset update cache and preferences and tell listeners the new value
 * only when it differs from the value before the call.
 */
package ru.ralmeno.app

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

object ChatGhostModeStore {

    interface Listener {
        fun onGhostModeChanged(isActive: Boolean)
    }

    private const val PREFS_NAME = "grind_chat_ghost_prefs"
    private const val KEY_PREFIX = "ghost_active_"

    private val overriddenUserId = AtomicLong(0L)
    private val manualOverride = AtomicBoolean(false)
    private val listeners = ChatWeakListenerRegistry<Listener>()

    fun isGhostActive(): Boolean {
        return isGhostActiveFor(ApiClient.cachedUser()?.id ?: 0L)
    }

    internal fun isGhostActiveFor(userId: Long): Boolean {
        // The cache answers only for its own user; for id 0 it answers only when the flag is true,
        // so the reset state (0, false) is never taken as a cached entry.
        if (overriddenUserId.get() == userId && (userId != 0L || manualOverride.get())) {
            return manualOverride.get()
        }

        // Without a cached true value, ids of 0 or below are never ghost.
        if (userId <= 0L) {
            return false
        }

        val context = ApiClient.appContextOrNull()
        if (context != null) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val key = KEY_PREFIX + userId
            // Only a stored key counts; reading it loads the cache so later calls skip
            // preferences.
            if (prefs.contains(key)) {
                val persisted = prefs.getBoolean(key, false)
                manualOverride.set(persisted)
                overriddenUserId.set(userId)
                return persisted
            }
        }

        // With nothing stored, only user id 1 starts in ghost mode.
        return userId == 1L
    }

    fun canManageGhost(user: ApiClient.User? = ApiClient.cachedUser()): Boolean {
        if (user == null) return false
        // Role is compared ignoring case, so "Admin" also qualifies.
        return user.id == 1L || user.role.equals("admin", true) || user.isChatAdmin
    }

    fun setGhostActive(active: Boolean, explicitUserId: Long = 0L) {
        val userId = if (explicitUserId > 0L) {
            explicitUserId
        } else {
            ApiClient.cachedUser()?.id ?: 0L
        }
        // Read before the cache is overwritten so the notification reflects a real change.
        val previous = isGhostActiveFor(userId)
        manualOverride.set(active)
        overriddenUserId.set(userId)

        val context = ApiClient.appContextOrNull()
        // Id 0 is cached but never persisted.
        if (context != null && userId > 0L) {
            runCatching {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(KEY_PREFIX + userId, active)
                    .apply()
            }
        }

        if (previous != active) {
            notifyListeners(active)
        }
    }

    fun toggle(): Boolean {
        val next = !isGhostActive()
        setGhostActive(next)
        return next
    }

    fun reset(explicitUserId: Long = 0L) {
        val targetUserId = if (explicitUserId > 0L) {
            explicitUserId
        } else {
            ApiClient.cachedUser()?.id ?: 0L
        }
        // Before and after use the cached user rather than targetUserId, so resetting another user
        // notifies only if the current user's value changes.
        val previous = isGhostActive()
        if (targetUserId > 0L) {
            // Clears the cache only if it holds the target user, leaving another user's cached
            // value intact.
            if (overriddenUserId.compareAndSet(targetUserId, 0L)) {
                manualOverride.set(false)
            }
        } else {
            // With no user id, the cache is cleared unconditionally.
            overriddenUserId.set(0L)
            manualOverride.set(false)
        }

        val context = ApiClient.appContextOrNull()
        if (context != null && targetUserId > 0L) {
            runCatching {
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .remove(KEY_PREFIX + targetUserId)
                    .apply()
            }
        }

        val current = isGhostActive()
        if (previous != current) {
            notifyListeners(current)
        }
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    private fun notifyListeners(active: Boolean) {
        listeners.snapshot().forEach { listener ->
            runCatching { listener.onGhostModeChanged(active) }
        }
    }
}
