/*
 * Loading placeholder: a centred vertical column with an indeterminate spinner above a caption.
 * The large vertical padding and the 360dp minimum height keep the space occupied while content
 * loads.
 */
package ru.ralmeno.app

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class SkeletonLoadingView(context: Context) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        minimumHeight = dp(360)
        setPadding(dp(16), dp(92), dp(16), dp(92))

        addView(ProgressBar(context).apply { isIndeterminate = true }, LayoutParams(dp(42), dp(42)))
        addView(TextView(context).apply {
            text = "Загружаю треки"
            setTextColor(Color.rgb(145, 153, 167))
            textSize = 13f
            gravity = Gravity.CENTER
            includeFontPadding = false
            setPadding(0, dp(12), 0, 0)
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * Truncates without rounding, unlike the rounding dp in RadioLiveScreenController; for
     * example, 42dp at density 2.625 is 110.25, which becomes 110 pixels.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
