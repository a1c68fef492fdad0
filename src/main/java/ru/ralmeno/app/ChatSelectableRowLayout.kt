/*
 * Provides a LinearLayout row that can take over touch handling from its children through the
 * interceptTouch flag. It also offers a factory for a round selection marker: a TextView with an
 * oval background that shows a check mark when selected and only an outline otherwise.
 */
package ru.ralmeno.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Row layout that can intercept all touch events of its children.
 */
class ChatSelectableRowLayout(context: Context) : LinearLayout(context) {
    var interceptTouch: Boolean = false

    /**
     * Returning true sends the rest of the gesture to this layout's own onTouchEvent and gives
     * children a cancel event. When the flag is false, the default LinearLayout interception
     * decides.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean = if (interceptTouch) true else super.onInterceptTouchEvent(ev)

    companion object {
        /**
         * Round checkbox view: filled with a check mark when selected, outlined otherwise.
         */
        fun createCheckboxView(context: Context, isSelected: Boolean): View {
            val density = context.resources.displayMetrics.density
            val size = (22 * density).toInt()
            return TextView(context).apply {
                gravity = Gravity.CENTER
                textSize = 12f
                typeface = Typeface.DEFAULT_BOLD
                // Without font padding the check mark sits centred inside the oval instead of
                // being pushed down by the font's extra top and bottom space.
                includeFontPadding = false
                if (isSelected) {
                    text = "✓"
                    setTextColor(Color.WHITE)
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(Color.parseColor("#00E5FF"))
                    }
                } else {
                    text = ""
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(Color.TRANSPARENT)
                        // The 1.5dp stroke is truncated to whole pixels, and the floor keeps the
                        // outline visible. For example, density 0.5 gives 0.75, which truncates to
                        // 0 and is raised to 1.
                        setStroke((1.5f * density).toInt().coerceAtLeast(1), Color.parseColor("#475569"))
                    }
                }
            }
        }
    }
}
