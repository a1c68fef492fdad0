/*
 * Builds a small round overlay with an indeterminate spinner, colours it for a light or dark theme
 * and shows or hides it. create assembles the container and then calls applyTheme, so applyTheme
 * can be called again later on the same view when the theme changes. It expects a FrameLayout
 * whose first child is the ProgressBar.
 */
package ru.ralmeno.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * Единый fixed spinner подгрузки старой истории.
 */
internal object ChatOlderMessagesLoadingUiController {

    fun create(context: Context, spinnerColor: Int, isLight: Boolean): View {
        val container = FrameLayout(context).apply {
            elevation = context.dp(5).toFloat()
            isClickable = false
            isFocusable = false
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            // The view starts INVISIBLE, and setVisible also uses only INVISIBLE, so the view
            // keeps its layout space while hidden.
            visibility = View.INVISIBLE
        }
        val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleSmall).apply {
            isIndeterminate = true
            isClickable = false
            isFocusable = false
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        container.addView(
            progressBar,
            FrameLayout.LayoutParams(
                context.dp(20),
                context.dp(20),
                Gravity.CENTER
            )
        )
        applyTheme(container, spinnerColor, isLight)
        return container
    }

    fun applyTheme(indicator: View?, spinnerColor: Int, isLight: Boolean) {
        // Any view that is not a FrameLayout is ignored. The spinner is found as child 0, which
        // matches the order of addView in create.
        val container = indicator as? FrameLayout ?: return
        container.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            if (isLight) {
                setColor(Color.argb(246, 255, 255, 255))
                setStroke(container.context.dp(1), Color.rgb(207, 218, 229))
            } else {
                setColor(Color.argb(205, 18, 18, 20))
                setStroke(container.context.dp(1), Color.argb(92, 255, 255, 255))
            }
        }
        (container.getChildAt(0) as? ProgressBar)?.indeterminateTintList =
            ColorStateList.valueOf(spinnerColor)
    }

    fun setVisible(indicator: View?, visible: Boolean) {
        indicator?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * The result is truncated: at density 2.75, dp(20) gives 55, and at density 0.75, dp(1) gives
     * 0.
     */
    private fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
