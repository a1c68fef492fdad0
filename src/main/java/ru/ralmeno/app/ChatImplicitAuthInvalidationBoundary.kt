/*
 * Registers an ApiClient callback that, on implicit auth invalidation, stops the global message
 * notifier on the main thread, notifies the FCM token manager, and clears the owner's local data
 * when a positive owner id is given. The work runs under NonCancellable so a cancelled caller
 * cannot cut cleanup short. Each step is wrapped separately, so one failing step is logged and the
 * next still runs.
 */
package ru.ralmeno.app

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

object ChatImplicitAuthInvalidationBoundary {
    private const val TAG = "ChatAuthInvalidation"

    fun install(context: Context) {
        // The application context is captured so the long-lived callback does not hold an
        // Activity.
        val appContext = context.applicationContext
        ApiClient.setImplicitAuthInvalidationCallback { ownerAppUserId ->
            handleInvalidation(appContext, ownerAppUserId)
        }
    }

    internal suspend fun handleInvalidation(context: Context, ownerAppUserId: Long) {
        val appContext = context.applicationContext
        withContext(NonCancellable) {
            runLocalCleanup("runtime") {
                withContext(Dispatchers.Main.immediate) {
                    ChatGlobalMessageNotifier.stop()
                }
                ChatFcmTokenManager.handleAuthInvalidated(appContext)
            }
            // A zero or negative id means there is no owner to clear, so only the runtime step
            // runs.
            if (ownerAppUserId > 0L) {
                runLocalCleanup("owner_cleanup") {
                    ChatAccountLocalDataCleaner(appContext).clearOwner(ownerAppUserId)
                }
            }
        }
    }

    // Runs one cleanup step; failures are logged so later steps still run.
    private suspend fun runLocalCleanup(label: String, block: suspend () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            if (t is VirtualMachineError) throw t
            Log.w(TAG, "Implicit auth invalidation cleanup failed: $label", t)
        }
    }
}
