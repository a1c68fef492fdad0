package ru.ralmeno.app

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.FrameLayout

/**
 * A login/registration field. Its height and margins come from the caller's layout params, so
 * only the look and the input type are set here; a password field hides its characters.
 */
fun mainActivityLoginInput(
    activity: Activity,
    hint: String,
    password: Boolean,
    textMain: Int,
    textFaint: Int
): EditText = EditText(activity).apply {
    this.hint = hint
    setSingleLine(true)
    textSize = 14f
    includeFontPadding = false
    setTextColor(textMain)
    setHintTextColor(textFaint)
    inputType = if (password) {
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    } else {
        InputType.TYPE_CLASS_TEXT
    }
    background = roundedDrawable(
        Color.rgb(24, 28, 35),
        activity.dpInt(3),
        Color.argb(24, 255, 255, 255),
        1
    )
    setPadding(activity.dpInt(12), 0, activity.dpInt(12), 0)
}

private const val SHEET_IN_MS = 240L
private const val SHEET_OUT_MS = 180L

/**
 * Shows the dialog with the overlay as its whole content, then slides the sheet up from below its
 * own height. The sheet's height is known only after the first layout, so the slide starts there;
 * until then the sheet stays invisible so it does not flash in place first.
 */
fun Dialog.showPremiumBottomSheet(overlay: FrameLayout, sheet: View) {
    setContentView(
        overlay,
        ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    )
    window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    sheet.visibility = View.INVISIBLE
    show()
    sheet.post {
        sheet.translationY = sheet.height.toFloat().coerceAtLeast(1f)
        sheet.visibility = View.VISIBLE
        sheet.animate()
            .translationY(0f)
            .setDuration(SHEET_IN_MS)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }
}

/**
 * The overlay tap, the back key and the sheet's own buttons all close through here; [closing]
 * tells whether a close already runs, so a second request during the slide-out is dropped instead
 * of dismissing twice.
 */
fun dismissPremiumSheetOnce(
    dialog: Dialog,
    sheet: View,
    closing: Boolean,
    setClosing: (Boolean) -> Unit
) {
    if (closing) return
    setClosing(true)
    if (!dialog.isShowing) return
    sheet.animate().cancel()
    sheet.animate()
        .translationY(sheet.height.toFloat().coerceAtLeast(1f))
        .setDuration(SHEET_OUT_MS)
        .setInterpolator(AccelerateInterpolator())
        .withEndAction {
            if (dialog.isShowing) runCatching { dialog.dismiss() }
        }
        .start()
}
