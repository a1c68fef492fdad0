package ru.ralmeno.app

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator

/**
 * Truncates toward zero like the chat's own dp helpers: 7 dp at density 2.625 is 18.375, giving 18
 * px. Both call forms exist in the code, `context.dpInt(7)` and `dpInt(context, 7)`.
 */
fun Context.dpInt(value: Int): Int = (value * resources.displayMetrics.density).toInt()

// Same JVM signature as the extension above, so it takes another JVM name.
@JvmName("dpIntOf")
fun dpInt(context: Context, value: Int): Int = context.dpInt(value)

/**
 * The stroke is drawn only when both a colour and a width above 0 are given, so `null, 0` and a
 * bare two-argument call give a plain filled shape.
 */
fun roundedDrawable(
    fillColor: Int,
    radiusPx: Int,
    strokeColor: Int? = null,
    strokeWidthPx: Int = 0
): GradientDrawable = GradientDrawable().apply {
    shape = GradientDrawable.RECTANGLE
    cornerRadius = radiusPx.toFloat()
    setColor(fillColor)
    if (strokeColor != null && strokeWidthPx > 0) setStroke(strokeWidthPx, strokeColor)
}

/** The chat menus name the arguments fill/radius/stroke/strokeWidth; same shape. */
fun roundedDrawable(fill: Int, radius: Int, stroke: Int, strokeWidth: Int): GradientDrawable =
    roundedDrawable(fillColor = fill, radiusPx = radius, strokeColor = stroke, strokeWidthPx = strokeWidth)

/**
 * The five-argument form: every caller passes a transparent colour (0, TRANSPARENT or 1, which has
 * alpha 0) as the fourth argument, so it draws nothing and only the stroke width after it counts.
 */
fun roundedDrawable(
    fillColor: Int,
    radiusPx: Int,
    strokeColor: Int,
    @Suppress("UNUSED_PARAMETER") transparentColor: Int,
    strokeWidthPx: Int
): GradientDrawable =
    roundedDrawable(fillColor = fillColor, radiusPx = radiusPx, strokeColor = strokeColor, strokeWidthPx = strokeWidthPx)

/** A top-to-bottom two-colour gradient with the same stroke rule as [roundedDrawable]. */
fun verticalGradientDrawable(
    topColor: Int,
    bottomColor: Int,
    radiusPx: Int,
    strokeColor: Int? = null,
    strokeWidthPx: Int = 0
): GradientDrawable = GradientDrawable(
    GradientDrawable.Orientation.TOP_BOTTOM,
    intArrayOf(topColor, bottomColor)
).apply {
    cornerRadius = radiusPx.toFloat()
    if (strokeColor != null && strokeWidthPx > 0) setStroke(strokeWidthPx, strokeColor)
}

private const val SAFE_CLICK_INTERVAL_MS = 500L

/**
 * Drops a second tap within 500 ms of the last accepted one, so a double tap cannot send a request
 * or open a sheet twice. The time is kept per listener, so each view has its own window.
 */
fun View.setSafeClickListener(onClick: (View) -> Unit) {
    var lastAcceptedAt = 0L
    setOnClickListener { view ->
        val now = SystemClock.elapsedRealtime()
        if (lastAcceptedAt != 0L && now - lastAcceptedAt < SAFE_CLICK_INTERVAL_MS) return@setOnClickListener
        lastAcceptedAt = now
        onClick(view)
    }
}

/**
 * Shrinks the view slightly while a finger is down. The listener returns false, so the view's own
 * click, long-click and pressed state still run as before.
 */
fun applyPressScaleTo(view: View) {
    view.setOnTouchListener { v, event ->
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> v.animate().scaleX(0.96f).scaleY(0.96f).setDuration(90)
                .setInterpolator(DecelerateInterpolator()).start()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.animate().scaleX(1f).scaleY(1f)
                .setDuration(140).setInterpolator(DecelerateInterpolator()).start()
        }
        false
    }
}
