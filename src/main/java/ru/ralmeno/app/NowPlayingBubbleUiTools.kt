/*
 * Builds a round floating "now playing" button around a caller-supplied equalizer view.
 * buildNowPlayingBubbleUi creates the container, centres the view in it, wires the click and
 * press-scale callbacks and returns the container in NowPlayingBubbleUiRefs. Its background comes
 * from nowPlayingBubbleBackground, which stacks four oval gradients made by
 * nowPlayingOvalDrawable.
 */
package ru.ralmeno.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

fun buildNowPlayingBubbleUi(
    context: Context,
    eqView: View,
    onClick: () -> Unit,
    applyPressScale: (View) -> Unit,
): NowPlayingBubbleUiRefs {
    val bubble = FrameLayout(context).apply {
        // The bubble starts hidden, fully transparent and at 92% size, so whatever shows it must
        // set visibility, alpha and scale itself.
        visibility = View.GONE
        alpha = 0f
        scaleX = 0.92f
        scaleY = 0.92f
        isClickable = true
        isFocusable = true
        elevation = context.dpInt(24).toFloat()
        background = nowPlayingBubbleBackground(context)
        addView(
            eqView,
            FrameLayout.LayoutParams(context.dpInt(30), context.dpInt(30), Gravity.CENTER)
        )
        setSafeClickListener {
            onClick()
        }
        applyPressScale(this)
    }
    return NowPlayingBubbleUiRefs(bubble)
}

fun nowPlayingBubbleBackground(context: Context): LayerDrawable {
    return LayerDrawable(
            arrayOf(
                nowPlayingOvalDrawable(
                    intArrayOf(
                        Color.argb(96, 0, 0, 0),
                        Color.argb(18, 0, 0, 0),
                    )
                ),
                nowPlayingOvalDrawable(
                    intArrayOf(
                        Color.argb(52, 76, 217, 100),
                        Color.argb(10, 76, 217, 100),
                    )
                ),
                nowPlayingOvalDrawable(
                    intArrayOf(
                        Color.rgb(22, 25, 31),
                        Color.rgb(8, 10, 14),
                    )
                ),
                nowPlayingOvalDrawable(
                    intArrayOf(
                        Color.argb(22, 255, 255, 255),
                        Color.argb(0, 255, 255, 255),
                    )
                ),
            ),
        ).apply {
            // Layers paint in array order, later over earlier. The shadow is inset only at the
            // top, so for a bubble 60dp tall it covers the bottom 53dp and shows below the body.
            setLayerInset(0, 0, context.dpInt(7), 0, 0)
            setLayerInset(1, context.dpInt(4), context.dpInt(4), context.dpInt(4), context.dpInt(4))
            setLayerInset(2, context.dpInt(2), context.dpInt(2), context.dpInt(2), context.dpInt(2))
            // Insetting 22dp at the bottom but only 6dp at the top keeps the faint white sheen on
            // the upper part of the body.
            setLayerInset(3, context.dpInt(7), context.dpInt(6), context.dpInt(7), context.dpInt(22))
    }
}

private fun nowPlayingOvalDrawable(colors: IntArray): GradientDrawable {
    // TL_BR runs each gradient from its first colour at the top-left to its last at the
    // bottom-right.
    return GradientDrawable(GradientDrawable.Orientation.TL_BR, colors).apply {
            shape = GradientDrawable.OVAL
    }
}
