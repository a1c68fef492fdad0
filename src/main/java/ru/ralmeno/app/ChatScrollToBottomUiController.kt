/*
 * Creates the floating button that jumps to the latest messages and restyles it for light or dark
 * theme. It starts invisible, transparent, scaled to 0.88 and not clickable, and it ignores taps
 * until its visibility, alpha and isClickable are changed. A tap shrinks it to 0.92 over 55 ms,
 * then springs back over 95 ms while calling onClick. applyTheme expects the FrameLayout from
 * create, with the icon as its first child.
 */
package ru.ralmeno.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

object ChatScrollToBottomUiController {
    fun create(
        context: Context,
        isLight: Boolean,
        onClick: () -> Unit
    ): FrameLayout {
        return FrameLayout(context).apply {
            contentDescription = "Вниз к последним сообщениям"
            elevation = dp(context, 8).toFloat()
            isClickable = false
            isFocusable = false
            visibility = View.INVISIBLE
            alpha = 0f
            scaleX = 0.88f
            scaleY = 0.88f
            setOnClickListener {
                // Drops clicks delivered while isClickable is false, for example through
                // performClick.
                if (!isClickable) return@setOnClickListener
                // Cancels any running animation so that rapid taps restart the press from the
                // current scale.
                animate().cancel()
                animate()
                    .scaleX(0.92f)
                    .scaleY(0.92f)
                    .setDuration(55L)
                    .withEndAction {
                        animate()
                            .scaleX(1f)
                            .scaleY(1f)
                            .setDuration(95L)
                            .start()
                        // onClick runs only after the 55 ms press-in ends, at the same time as the
                        // release animation starts.
                        onClick()
                    }
                    .start()
            }
            // setOnClickListener makes a View clickable, so clickability is turned off again here
            // to keep the button inert while hidden.
            isClickable = false
            addView(
                ImageView(context).apply {
                    setImageResource(R.drawable.ic_chat_scroll_down_premium)
                    scaleType = ImageView.ScaleType.CENTER
                },
                FrameLayout.LayoutParams(
                    dp(context, 23),
                    dp(context, 23),
                    Gravity.CENTER
                )
            )
            applyTheme(this, isLight)
        }
    }

    fun applyTheme(button: View, isLight: Boolean) {
        // Views that are not a FrameLayout are left untouched.
        val frame = button as? FrameLayout ?: return
        frame.background = if (isLight) {
            GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.WHITE, Color.rgb(244, 247, 251))
            ).apply {
                cornerRadius = dp(frame.context, 13).toFloat()
                setStroke(dp(frame.context, 1), Color.rgb(203, 214, 226))
            }
        } else {
            // The dark background has no stroke.
            GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.rgb(32, 29, 24), Color.rgb(13, 13, 15))
            ).apply {
                cornerRadius = dp(frame.context, 13).toFloat()
            }
        }

        // Only light mode tints the icon; dark mode clears the tint so the drawable's own colours
        // show.
        val icon = frame.getChildAt(0) as? ImageView ?: return
        icon.imageTintList = if (isLight) {
            ColorStateList.valueOf(Color.rgb(63, 98, 127))
        } else {
            null
        }
    }

    private fun dp(context: Context, value: Int): Int {
        return (value * context.resources.displayMetrics.density).toInt()
    }
}
