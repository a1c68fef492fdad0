package ru.ralmeno.app

import android.app.Activity
import android.app.Dialog
import android.content.Context
import java.lang.ref.WeakReference

/**
 * Тонкий фасад для плеера. Держит ссылку на активный EqualizerController и умеет открывать
 * шторку с его текущим состоянием.
 *
 * Дизайн:
 *  - Контроллер создаётся лениво при первом открытии шторки (или при первом attach).
 *  - setAudioSessionId можно звать в любой момент — bridge сам приаттачит.
 */
object EqualizerBridge {

    @Volatile private var controller: EqualizerController? = null
    @Volatile private var currentAudioSessionId: Int = 0
    @Volatile private var activeSheetDialogRef: WeakReference<Dialog>? = null

    @Synchronized
    fun setAudioSessionId(context: Context, audioSessionId: Int) {
        // Non-positive ids are ignored, and the last valid session is kept.
        if (audioSessionId <= 0) return
        currentAudioSessionId = audioSessionId
        // The application context keeps this singleton from holding on to an activity.
        val ctrl = controller ?: EqualizerController(context.applicationContext).also { controller = it }
        ctrl.attachToSession(context.applicationContext, audioSessionId)
    }

    /** Открыть EQ-шторку. Если session не задан — всё равно открываем sheet, контроллер сам attach-нется при первом setAudioSessionId. */
    @Synchronized
    fun showSheet(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) return
        // защита от двойного открытия
        dismissSheet()
        val ctrl = controller ?: EqualizerController(activity.applicationContext).also { controller = it }
        // Если session id уже известен — гарантируем что контроллер attach-нут
        val sid = currentAudioSessionId
        if (sid > 0) ctrl.attachToSession(activity.applicationContext, sid)
        // sid is 0 until a session is known, and the sheet opens anyway.
        val dialog = EqualizerSheet(activity, ctrl, sid).show()
        // Held weakly so the bridge does not keep a closed dialog or its activity alive.
        activeSheetDialogRef = WeakReference(dialog)
    }

    @Synchronized
    fun dismissSheet() {
        // Dismiss failures are ignored, and the reference is cleared regardless.
        try {
            activeSheetDialogRef?.get()?.dismiss()
        } catch (_: Throwable) { /* ignore */ }
        activeSheetDialogRef = null
    }

    @Synchronized
    fun release() {
        dismissSheet()
        controller?.release()
        controller = null
        // Reset so that a later showSheet does not attach to a stale session.
        currentAudioSessionId = 0
    }
}
