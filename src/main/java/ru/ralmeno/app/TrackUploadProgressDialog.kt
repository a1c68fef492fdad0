package ru.ralmeno.app

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale

/**
 * A modal that covers an upload: it cannot be cancelled, because leaving the sheet mid-upload
 * would leave the request running with nobody to report to. Progress arrives from the upload's IO
 * thread, so every view change is posted to the main thread.
 */
class TrackUploadProgressDialog(
    private val activity: Activity,
    title: String = "Загрузка трека"
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val dialog = Dialog(activity)
    private val bar = TrackUploadProgressBarView(activity)
    private val status = TextView(activity).apply {
        textSize = 12.5f
        gravity = Gravity.CENTER
        includeFontPadding = false
        setTextColor(Color.argb(210, 198, 206, 220))
        text = "Подготовка…"
    }
    @Volatile private var dismissed = false

    init {
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dpInt(20), activity.dpInt(18), activity.dpInt(20), activity.dpInt(18))
            background = verticalGradientDrawable(
                Color.rgb(18, 19, 23),
                Color.rgb(7, 8, 11),
                activity.dpInt(6),
                Color.argb(30, 255, 255, 255),
                1
            )
        }
        box.addView(TextView(activity).apply {
            text = title
            textSize = 16f
            typeface = Typeface.DEFAULT_BOLD
            includeFontPadding = false
            setTextColor(Color.rgb(238, 241, 247))
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = activity.dpInt(14) })
        box.addView(bar, LinearLayout.LayoutParams(-1, activity.dpInt(8)).apply { bottomMargin = activity.dpInt(10) })
        box.addView(status, LinearLayout.LayoutParams(-1, -2))
        dialog.setContentView(box)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    fun show() {
        runOnMain {
            if (dismissed || activity.isFinishing || activity.isDestroyed) return@runOnMain
            dialog.show()
            dialog.window?.setLayout(
                (activity.resources.displayMetrics.widthPixels * 0.86f).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    /**
     * Shows "45% · 1.2 / 4.0 МБ". At 100% the file is sent but the server still processes it, so
     * the bar turns indeterminate until the dialog is dismissed.
     */
    fun updateProgress(percent: Int, sentBytes: Long, totalBytes: Long) {
        val safePercent = percent.coerceIn(0, 100)
        val text = if (safePercent >= 100) {
            "Обработка на сервере…"
        } else {
            String.format(Locale.US, "%d%% · %.1f / %.1f МБ", safePercent, sentBytes / MB, totalBytes / MB)
        }
        runOnMain {
            if (dismissed) return@runOnMain
            // The bar itself turns to its indeterminate streak at 100.
            bar.setProgress(safePercent)
            status.text = text
        }
    }

    /** Safe from any thread, twice, and after the activity is gone. */
    fun dismissSafe() {
        dismissed = true
        runOnMain {
            bar.stopAnimations()
            if (dialog.isShowing) runCatching { dialog.dismiss() }
        }
    }

    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    private companion object {
        const val MB = 1024.0 * 1024.0
    }
}
