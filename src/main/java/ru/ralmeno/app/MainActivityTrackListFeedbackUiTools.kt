/*
 * Builds the views shown in place of the track list: a loading view, a plain message view and a
 * network-error card with a retry button. The loading and message views come from other classes.
 * The network card is built here as a vertical, rounded, translucent panel holding a title, a
 * details line and an accent-colored button that calls onRetry. Sizes go through a local dp helper
 * that scales by screen density.
 */
package ru.ralmeno.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

fun Context.mainActivityTrackListLoadingView(): View {
    return SkeletonLoadingView(this)
}

fun Context.mainActivityTrackListMessageView(
    message: String,
    color: Int,
    verticalPaddingPx: Int
): View {
    return TrackCardUi.createTrackListMessageView(
        context = this,
        message = message,
        textColor = color,
        verticalPaddingPx = verticalPaddingPx
    )
}

fun Context.mainActivityTrackListNetworkStateView(
    title: String,
    details: String,
    accentColor: Int,
    textMain: Int,
    textMuted: Int,
    onRetry: () -> Unit
): View {
    val density = resources.displayMetrics.density
    // The product is truncated, not rounded: at density 2.75, dp(18) gives 49.5 and returns 49.
    fun dp(value: Int): Int = (value * density).toInt()
    return LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(16), dp(18), dp(16), dp(18))
        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(22).toFloat()
            // A white fill at alpha 58 of 255 and a white stroke at alpha 26 give a light
            // translucent panel over whatever is behind it.
            setColor(Color.argb(58, 255, 255, 255))
            setStroke(dp(1), Color.argb(26, 255, 255, 255))
        }
        addView(TextView(context).apply {
            text = title
            textSize = 13.5f
            typeface = Typeface.DEFAULT_BOLD
            includeFontPadding = false
            gravity = Gravity.CENTER
            setTextColor(textMain)
        })
        addView(TextView(context).apply {
            text = details
            textSize = 11.5f
            includeFontPadding = false
            gravity = Gravity.CENTER
            setTextColor(textMuted)
            setPadding(0, dp(8), 0, 0)
        })
        addView(Button(context).apply {
            text = "\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c"
            textSize = 11.5f
            // Turning off all caps keeps the label's letter case as written.
            isAllCaps = false
            minHeight = 0
            // TextView's minHeight and View's minimumHeight are separate limits, so both are
            // cleared to let the fixed 36dp layout height take effect.
            minimumHeight = 0
            includeFontPadding = false
            setTextColor(Color.WHITE)
            setPadding(dp(18), 0, dp(18), dp(1))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dp(18).toFloat()
                setColor(accentColor)
            }
            setSafeClickListener { onRetry() }
        }, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            dp(36)
        ).apply {
            // The top margin separates the button from the details text above it.
            topMargin = dp(14)
        })
    }
}
