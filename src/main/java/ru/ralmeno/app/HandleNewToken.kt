/*
 * Under the shared sync mutex, queues revocation of a stored active registration whose token
 * differs from the new one and clears it. It then records the new token as desired for the cached
 * user's id, or 0 if no user is cached.
 */
package ru.ralmeno.app

import android.content.Context
import kotlinx.coroutines.sync.withLock

internal suspend fun handleNewToken(appContext: Context, cleanToken: String) {
    ChatFcmTokenManager.syncMutex.withLock {
        val prefs = ChatFcmTokenManager.prefs(appContext)
        val active = with(ChatFcmTokenManager) { prefs.readActiveRegistration() }
        if (active != null && active.token != cleanToken) {
            with(ChatFcmTokenManager) { prefs.enqueueRevocation(active) }
            with(ChatFcmTokenManager) { prefs.clearActiveRegistration() }
        }
        val currentOwner = ApiClient.cachedUser()?.id ?: 0L
        with(ChatFcmTokenManager) { prefs.ensureDesiredRegistration(cleanToken, currentOwner) }
    }
    ChatFcmSyncScheduler.schedule(appContext)
    // The sync runs outside the lock, and a true result schedules another run.
    val retryNeeded = ChatFcmTokenManager.runScheduledSync(appContext)
    if (retryNeeded) {
        ChatFcmSyncScheduler.schedule(appContext)
    }
}
