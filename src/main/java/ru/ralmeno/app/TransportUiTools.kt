/*
 * Styles transport buttons as text-glyph icons by setting text colour, size, shadow, padding and
 * transparent or micro-button backgrounds. Each function is an independent extension setter, and
 * pulseTransportIconUi adds a short scale-back animation on top.
 */
package ru.ralmeno.app

import android.graphics.Color
import android.graphics.Typeface
import android.view.animation.DecelerateInterpolator
import android.widget.Button

internal fun Button.renderTransportPlayIcon(icon: String, fullPlayer: Boolean = false) {
    text = icon
    textSize = if (fullPlayer) 36f else 25.5f
    if (fullPlayer) {
        typeface = Typeface.DEFAULT_BOLD
        setTextColor(Color.argb(245, 248, 250, 255))
        setShadowLayer(9.5f, 0f, 1.2f, Color.argb(82, 158, 169, 190))
        setPadding(0, 0, 0, context.dpInt(1))
        background = roundedDrawable(Color.TRANSPARENT, context.dpInt(32), null, 0)
        alpha = 1f
    } else {
        setTextColor(Color.argb(224, 225, 230, 240))
        setShadowLayer(10f, 0f, 0f, Color.argb(86, 185, 195, 212))
        background = roundedDrawable(Color.TRANSPARENT, context.dpInt(32), null, 0)
    }
}

internal fun Button.pulseTransportIconUi() {
    // Cancelling first makes repeated pulses restart from 0.92 instead of continuing an animation
    // already in progress.
    animate().cancel()
    scaleX = 0.92f
    scaleY = 0.92f
    animate()
        .scaleX(1f)
        .scaleY(1f)
        .setDuration(135)
        .setInterpolator(DecelerateInterpolator())
        .start()
}

internal fun Button.renderModeButtonState(active: Boolean, textFaint: Int) {
    // Only a tag equal to "fullMode" selects the full styling; a null or other tag gets the
    // compact look.
    val fullMode = tag == "fullMode"
    background = if (fullMode) {
        mainActivityFullTransportMicroButtonBackground(context, active)
    } else {
        roundedDrawable(Color.TRANSPARENT, context.dpInt(14), null, 0)
    }
    setTextColor(
        when {
            active && fullMode -> Color.argb(232, 229, 234, 244)
            active -> Color.argb(215, 218, 224, 235)
            fullMode -> Color.argb(168, 124, 133, 151)
            else -> textFaint
        },
    )
    // Shadow radius is 5.5 when active, 2.2 for inactive full mode, and 0 with alpha 0 for
    // inactive compact buttons, which shows no shadow.
    setShadowLayer(
        if (active) 5.5f else if (fullMode) 2.2f else 0f,
        0f,
        if (fullMode) 0.8f else 0f,
        Color.argb(
            if (active) 48 else if (fullMode) 18 else 0,
            170,
            180,
            202,
        ),
    )
}

internal fun Button.applyFullTransportSideIconUi() {
    background = mainActivityFullTransportMicroButtonBackground(context, false)
    setTextColor(Color.argb(194, 174, 184, 202))
    setShadowLayer(3.2f, 0f, 0.8f, Color.argb(24, 160, 172, 196))
    includeFontPadding = false
    setPadding(0, 0, 0, context.dpInt(1))
}
