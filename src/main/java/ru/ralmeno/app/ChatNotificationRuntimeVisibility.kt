package ru.ralmeno.app

import android.app.ActivityManager
import android.content.Context
import android.os.PowerManager

/**
 * Collects the OS facts we need to decide whether a just-delivered chat push
 * reached someone who may be looking at the app right now.
 *
 * Suppression is allowed only when the screen is interactive and the process
 * is at least visible.
 */
object ChatNotificationRuntimeVisibility {
    data class Snapshot(
        val interactive: Boolean,
        val processImportance: Int
    ) {
        /**
         * A lower importance number means more important. FOREGROUND (100) and VISIBLE (200) pass;
         * PERCEPTIBLE (230) and above do not.
         */
        val allowsActiveChatSuppression: Boolean
            get() = interactive &&
                processImportance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }

    fun capture(context: Context): Snapshot {
        val app = context.applicationContext
        val powerManager = app.getSystemService(PowerManager::class.java)
        val processInfo = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(processInfo)
        return Snapshot(
            interactive = powerManager?.isInteractive == true,
            processImportance = processInfo.importance
        )
    }
}
