/*
 * Builds compact tab and filter buttons and restyles them when their state changes. The builder
 * sets fixed text size, font and padding, then hands colors, alpha and background to the tab-state
 * function. A caller can call that same function again later to switch a tab between active and
 * inactive without creating a new button. The filter variants also set the label, and one of them
 * also sets visibility and the enabled flag. Inactive buttons use a muted text color by default
 * and 0.62 alpha.
 */
package ru.ralmeno.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Button

fun Context.mainActivityTabButton(
    label: String,
    active: Boolean,
    textMain: Int,
    inactiveText: Int = Color.rgb(178, 184, 196),
    background: Drawable,
    onClick: () -> Unit
): Button {
    return Button(this).apply {
        text = label
        textSize = 11.4f
        typeface = Typeface.DEFAULT_BOLD
        includeFontPadding = false
        // Both minimums are cleared so the button's size follows its text and padding and not the
        // platform Button defaults.
        minHeight = 0
        minWidth = 0
        setPadding(dpInt(8), 0, dpInt(8), dpInt(1))
        // Removing the state list animator drops the default Button press elevation animation.
        stateListAnimator = null
        setSafeClickListener { onClick() }
        // The background is set only in the state function, so the tab gets its first look there.
        applyMainActivityTabState(active, textMain, inactiveText, background)
    }
}

fun Button.applyMainActivityTabState(
    active: Boolean,
    textMain: Int,
    inactiveText: Int = Color.rgb(178, 184, 196),
    backgroundDrawable: Drawable
) {
    setTextColor(if (active) textMain else inactiveText)
    alpha = if (active) 1f else 0.62f
    background = backgroundDrawable
}

fun Button.applyMainActivityFilterState(
    label: String,
    visible: Boolean,
    active: Boolean,
    enabled: Boolean,
    textMain: Int,
    inactiveText: Int = Color.rgb(178, 184, 196),
    backgroundDrawable: Drawable
) {
    // GONE rather than INVISIBLE, so a hidden filter takes up no space in its parent layout.
    visibility = if (visible) View.VISIBLE else View.GONE
    text = label
    setTextColor(if (active) textMain else inactiveText)
    alpha = if (active) 1f else 0.62f
    background = backgroundDrawable
    // The enabled flag is set separately from active, so a button can look active while disabled,
    // or the reverse.
    isEnabled = enabled
}

fun Button.applyMainActivityGenreFilterState(
    label: String,
    active: Boolean,
    textMain: Int,
    inactiveText: Int = Color.rgb(178, 184, 196),
    backgroundDrawable: Drawable
) {
    text = label
    setTextColor(if (active) textMain else inactiveText)
    alpha = if (active) 1f else 0.62f
    background = backgroundDrawable
}
