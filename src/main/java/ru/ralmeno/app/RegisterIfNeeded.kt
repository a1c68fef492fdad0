/*
 * Runs one immediate sync and schedules another run if it returns true. It rethrows cancellation
 * and logs any other failure only in debug builds.
 */
package ru.ralmeno.app

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException

internal suspend fun registerIfNeeded(appContext: Context) {
    val result = runCatching { ChatFcmTokenManager.runScheduledSync(appContext) }
    if (result.getOrNull() == true) {
        ChatFcmSyncScheduler.schedule(appContext)
    }
    result.exceptionOrNull()?.let { error ->
        if (error is CancellationException) throw error
        if (ChatFcmTokenManager.isDebugBuild(appContext)) {
            Log.d("ChatFcmTokenManager", "FCM immediate sync failed", error)
        }
    }
}
