/*
 * Builds the layered translucent backgrounds for the full player screen and sets up its buttons
 * with them. Each background builder stacks semi-transparent rounded or oval layers in a
 * LayerDrawable and offsets each layer with setLayerInset. The button factories and render
 * functions install these backgrounds, and every call builds new drawables rather than sharing
 * one. The render functions come in pairs: a FrameLayout variant updates an ImageView kept in the
 * view's tag, and a Button variant blanks the text and shows the icon as a left compound drawable.
 */
package ru.ralmeno.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * LayerDrawable draws its array in order, so the first white layer is the bottom-most and the
 * final dark tint is drawn over the gradients. Alphas are low, for example 34 of 255 white is
 * roughly 13% opacity.
 */
fun fullPlayerPremiumActionButtonBackground(context: Context): Drawable =
    android.graphics.drawable.LayerDrawable(
        arrayOf(
            roundedDrawable(Color.argb(34, 255, 255, 255), dpInt(context, 24)),
            roundedDrawable(Color.argb(24, 0, 0, 0), dpInt(context, 24)),
            verticalGradientDrawable(
                Color.argb(18, 255, 255, 255),
                Color.argb(5, 255, 255, 255),
                dpInt(context, 23),
                Color.argb(14, 255, 255, 255),
                dpInt(context, 1)
            ),
            verticalGradientDrawable(
                Color.argb(7, 255, 255, 255),
                Color.argb(0, 255, 255, 255),
                dpInt(context, 22)
            ),
            roundedDrawable(Color.argb(10, 0, 0, 0), dpInt(context, 22))
        )
    ).apply {
        // setLayerInset takes index, left, top, right, bottom. Layer 0 starts 4 lower than the
        // top, and layer 2 stops 3 above the bottom, so the lower 3 of layer 0 show below the
        // gradient face.
        setLayerInset(0, 0, dpInt(context, 4), 0, 0)
        setLayerInset(1, dpInt(context, 2), dpInt(context, 5), dpInt(context, 2), 0)
        setLayerInset(2, dpInt(context, 1), 0, dpInt(context, 1), dpInt(context, 3))
        // The bottom inset of 20 keeps this faint gradient within the upper part of the button.
        setLayerInset(3, dpInt(context, 3), dpInt(context, 1), dpInt(context, 3), dpInt(context, 20))
        setLayerInset(4, dpInt(context, 1), dpInt(context, 1), dpInt(context, 1), dpInt(context, 4))
    }

// Оборачивает иконку так, чтобы она рисовалась со сдвигом влево на 3dp.
private fun Drawable.fullPlayerIconShiftLeft(context: Context): Drawable =
    FullPlayerShiftedDrawable(this, dpInt(context, 3)).apply {
        // setCompoundDrawables uses the drawable's own bounds, so bounds must be set here. A
        // drawable without an intrinsic size reports -1, which coerceAtLeast raises to
        // dpInt(context, 1).
        val width = intrinsicWidth.coerceAtLeast(dpInt(context, 1))
        val height = intrinsicHeight.coerceAtLeast(dpInt(context, 1))
        setBounds(0, 0, width, height)
    }

fun Context.fullPlayerIconButton(label: String, onClick: () -> Unit): Button =
    Button(this).apply {
        text = label
        textSize = 17.5f
        setTextColor(Color.argb(196, 213, 218, 228))
        includeFontPadding = false
        minHeight = 0
        minWidth = 0
        // Only a bottom padding of dpInt 1 is applied, lifting the glyph slightly above centre.
        setPadding(0, 0, 0, dpInt(this@fullPlayerIconButton, 1))
        stateListAnimator = null
        background = roundedDrawable(Color.TRANSPARENT, dpInt(this@fullPlayerIconButton, 24), null, 0)
        // The press-scale effect is attached before the click listener and applies to this same
        // button.
        applyPressScaleTo(this)
        setSafeClickListener { onClick() }
    }

fun Context.fullPlayerSecondaryButton(label: String, onClick: (Button) -> Unit): Button =
    Button(this).apply {
        text = label
        textSize = 11f
        typeface = Typeface.DEFAULT
        setTextColor(Color.argb(218, 232, 235, 242))
        gravity = Gravity.CENTER
        includeFontPadding = false
        minHeight = 0
        minWidth = 0
        isAllCaps = false
        setPadding(dpInt(this@fullPlayerSecondaryButton, 8), 0, dpInt(this@fullPlayerSecondaryButton, 8), 0)
        stateListAnimator = null
        // Inside apply, context is the Button's own context property, not the receiver Context.
        background = fullPlayerPremiumActionButtonBackground(context)
        alpha = 1f
        applyPressScaleTo(this)
        // The listener passes the button itself so the caller can change its text or state after a
        // click.
        setSafeClickListener { onClick(this) }
    }

/**
 * Oval counterpart of the action background, with the same five-layer order of light base, dark
 * base, outlined gradient, upper sheen and dark tint.
 */
fun fullPlayerPremiumRoundActionButtonBackground(context: Context): Drawable =
    LayerDrawable(
        arrayOf(
            GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.argb(32, 255, 255, 255))
            },
            GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.argb(22, 0, 0, 0))
            },
            GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(
                    Color.argb(17, 255, 255, 255),
                    Color.argb(4, 255, 255, 255)
                )
            ).apply {
                shape = GradientDrawable.OVAL
                setStroke(dpInt(context, 1), Color.argb(12, 255, 255, 255))
            },
            GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(
                    Color.argb(8, 255, 255, 255),
                    Color.argb(0, 255, 255, 255)
                )
            ).apply {
                shape = GradientDrawable.OVAL
            },
            GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.argb(8, 0, 0, 0))
            }
        )
    ).apply {
        // Every layer shares at least this horizontal inset of 5, so the ovals sit narrower than
        // the view; inner layers add 1 or 3 more on each side.
        val inset = dpInt(context, 5)
        setLayerInset(0, inset, dpInt(context, 2), inset, 0)
        setLayerInset(1, inset, dpInt(context, 5), inset, 0)
        setLayerInset(2, inset + dpInt(context, 1), 0, inset + dpInt(context, 1), dpInt(context, 2))
        setLayerInset(3, inset + dpInt(context, 3), dpInt(context, 1), inset + dpInt(context, 3), dpInt(context, 24))
        setLayerInset(4, inset + dpInt(context, 1), dpInt(context, 1), inset + dpInt(context, 1), dpInt(context, 3))
    }

/**
 * A lighter three-layer variant: dark base, outlined gradient face, and a faint white top, with no
 * separate sheen strip.
 */
fun fullPlayerPremiumPrimaryActionButtonBackground(context: Context): Drawable =
    LayerDrawable(
        arrayOf(
            roundedDrawable(Color.argb(20, 0, 0, 0), dpInt(context, 24)),
            verticalGradientDrawable(
                Color.argb(14, 255, 255, 255),
                Color.argb(4, 255, 255, 255),
                dpInt(context, 23),
                Color.argb(12, 255, 255, 255),
                dpInt(context, 1)
            ),
            roundedDrawable(Color.argb(7, 255, 255, 255), dpInt(context, 22))
        )
    ).apply {
        setLayerInset(0, 0, dpInt(context, 2), 0, 0)
        setLayerInset(1, dpInt(context, 1), 0, dpInt(context, 1), dpInt(context, 2))
        setLayerInset(2, dpInt(context, 1), dpInt(context, 1), dpInt(context, 1), dpInt(context, 3))
    }

/**
 * Expects the ImageView to be stored in the FrameLayout's tag; if the tag holds anything else,
 * only the enabled state, alpha and background change.
 */
fun FrameLayout.renderFullPlayerHideAction(
    enabled: Boolean,
    activeIcon: Drawable,
    disabledIcon: Drawable
) {
    isEnabled = enabled
    alpha = if (enabled) 0.86f else 0.22f
    background = fullPlayerPremiumRoundActionButtonBackground(context)
    (tag as? ImageView)?.apply {
        setImageDrawable(if (enabled) activeIcon else disabledIcon)
        // Resetting translationX undoes any horizontal offset a previous render may have left on
        // the icon.
        translationX = 0f
    }
}

fun FrameLayout.renderFullPlayerFavoriteAction(
    track: Track?,
    favoriteBusyTrackId: Long?,
    textMain: Int,
    starIcon: (Int, Boolean) -> Drawable
): Boolean {
    // Without a track the button is disabled and shows an unfilled grey star, and the function
    // reports false.
    if (track == null) {
        isEnabled = false
        alpha = 0.24f
        background = fullPlayerPremiumRoundActionButtonBackground(context)
        (tag as? ImageView)?.apply {
            setImageDrawable(starIcon(Color.rgb(72, 78, 92), false))
            translationX = 0f
        }
        return false
    }

    // While any favorite request is pending the button is disabled. For example, with
    // favoriteBusyTrackId = 7 and a favorite track, alpha is 0.58 rather than 0.92 and the result
    // is false.
    isEnabled = favoriteBusyTrackId == null
    alpha = when {
        favoriteBusyTrackId != null -> 0.58f
        track.isFavorite -> 0.92f
        else -> 0.82f
    }
    background = fullPlayerPremiumRoundActionButtonBackground(context)
    (tag as? ImageView)?.apply {
        setImageDrawable(
            starIcon(
                if (track.isFavorite) textMain else Color.argb(205, 213, 218, 228),
                track.isFavorite
            )
        )
        translationX = 0f
    }
    // True only when the track is a favorite and no favorite request is pending.
    return track.isFavorite && isEnabled
}

fun Button.renderFullPlayerHideAction(
    enabled: Boolean,
    activeIcon: Drawable,
    disabledIcon: Drawable
) {
    isEnabled = enabled
    // Text is cleared, sized 0 and made transparent so that only the compound drawable remains
    // visible.
    text = ""
    textSize = 0f
    alpha = if (enabled) 0.86f else 0.22f
    setTextColor(Color.TRANSPARENT)
    setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
    gravity = Gravity.CENTER
    setPadding(0, 0, 0, 0)
    compoundDrawablePadding = 0
    val icon = if (enabled) activeIcon else disabledIcon
    // Only the left slot is used; the shifted wrapper also gets explicit bounds, which
    // setCompoundDrawables requires.
    setCompoundDrawables(icon.fullPlayerIconShiftLeft(context), null, null, null)
    background = fullPlayerPremiumRoundActionButtonBackground(context)
}

fun Button.renderFullPlayerFavoriteAction(
    track: Track?,
    favoriteBusyTrackId: Long?,
    textMain: Int,
    starIcon: (Int, Boolean) -> Drawable
): Boolean {
    // Text is cleared before the null check so both branches leave the button showing only its
    // icon.
    text = ""
    textSize = 0f
    setTextColor(Color.TRANSPARENT)
    setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)

    if (track == null) {
        isEnabled = false
        alpha = 0.24f
        gravity = Gravity.CENTER
        setPadding(0, 0, 0, 0)
        compoundDrawablePadding = 0
        setCompoundDrawables(
            starIcon(Color.rgb(72, 78, 92), false).fullPlayerIconShiftLeft(context),
            null,
            null,
            null
        )
        background = fullPlayerPremiumRoundActionButtonBackground(context)
        return false
    }

    // Same rule as the FrameLayout variant: a non-null busy id disables the button and lowers
    // alpha to 0.58 whatever the favorite state.
    isEnabled = favoriteBusyTrackId == null
    alpha = when {
        favoriteBusyTrackId != null -> 0.58f
        track.isFavorite -> 0.92f
        else -> 0.82f
    }
    gravity = Gravity.CENTER
    setPadding(0, 0, 0, 0)
    compoundDrawablePadding = 0
    setCompoundDrawables(
        starIcon(
            if (track.isFavorite) textMain else Color.argb(205, 213, 218, 228),
            track.isFavorite
        ).fullPlayerIconShiftLeft(context),
        null,
        null,
        null
    )
    background = fullPlayerPremiumRoundActionButtonBackground(context)
    // Read after isEnabled is set above, so a busy favorite track returns false.
    return track.isFavorite && isEnabled
}
