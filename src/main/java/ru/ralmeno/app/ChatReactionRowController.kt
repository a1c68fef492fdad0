package ru.ralmeno.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The quick-reaction strip at the top of the message action menu: the six quick keys, then a
 * button that opens the full picker.
 */
internal object ChatReactionRowController {
    fun quickRow(
        context: Context,
        width: Int,
        onReaction: (String) -> Unit,
        onOpenPicker: () -> Unit,
        isDark: Boolean,
        mutedTextColor: Int,
    ): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val slots = ChatReactionCatalog.quickKeys.size + 1
        // Every slot gets an equal share of the width the menu passes in, so the strip lines up
        // with the menu rows below whatever the screen width.
        val slotWidth = (width / slots).coerceAtLeast(1)
        val chipSize = minOf(slotWidth - dp(context, 4), dp(context, 40)).coerceAtLeast(dp(context, 24))
        ChatReactionCatalog.quickKeys.forEach { key ->
            val entry = ChatReactionCatalog.resolve(key)
            val icon = ChatReactionIconRegistry.resolve(key)
            val chip = FrameLayout(context).apply {
                background = chipBackground(context, isDark)
                isClickable = true
                isFocusable = true
                contentDescription = entry?.let { context.getString(it.labelRes) } ?: key
                setOnClickListener { onReaction(key) }
            }
            // Keys without a registered drawable fall back to the emoji text.
            if (icon != null) {
                chip.addView(
                    ImageView(context).apply {
                        setImageResource(icon.drawableRes)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                    },
                    FrameLayout.LayoutParams(dp(context, 24), dp(context, 24), Gravity.CENTER),
                )
            } else {
                chip.addView(
                    TextView(context).apply {
                        text = entry?.emoji ?: key
                        textSize = 20f
                        gravity = Gravity.CENTER
                        includeFontPadding = false
                    },
                    FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
                )
            }
            addView(chip, slotParams(slotWidth, chipSize))
        }
        addView(
            TextView(context).apply {
                text = "+"
                textSize = 20f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                gravity = Gravity.CENTER
                includeFontPadding = false
                setTextColor(mutedTextColor)
                background = chipBackground(context, isDark)
                contentDescription = context.getString(R.string.chat_reaction_picker_open)
                isClickable = true
                isFocusable = true
                setOnClickListener { onOpenPicker() }
            },
            slotParams(slotWidth, chipSize),
        )
    }

    private fun slotParams(slotWidth: Int, chipSize: Int): LinearLayout.LayoutParams {
        // The chip is centred in its slot by splitting the leftover width into both margins.
        val side = ((slotWidth - chipSize) / 2).coerceAtLeast(0)
        return LinearLayout.LayoutParams(chipSize, chipSize).apply {
            leftMargin = side
            rightMargin = slotWidth - chipSize - side
        }
    }

    private fun chipBackground(context: Context, isDark: Boolean): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(if (isDark) Color.argb(26, 255, 255, 255) else Color.rgb(241, 244, 248))
    }

    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()
}
