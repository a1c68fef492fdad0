package ru.ralmeno.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The full reaction picker page that replaces the action list inside the message action menu:
 * a back header, then every catalog entry in rows of six.
 */
internal object ChatReactionPickerUiController {
    private const val COLUMNS = 6

    fun page(
        context: Context,
        width: Int,
        onBack: () -> Unit,
        onSelect: (String) -> Unit,
        isDark: Boolean,
        textColor: Int,
        mutedTextColor: Int,
        borderColor: Int,
    ): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL

        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    ImageView(context).apply {
                        setImageResource(R.drawable.ic_chat_chevron_left_premium)
                        imageTintList = ColorStateList.valueOf(mutedTextColor)
                        scaleType = ImageView.ScaleType.CENTER
                        contentDescription = context.getString(R.string.chat_reaction_picker_back)
                        isClickable = true
                        isFocusable = true
                        setOnClickListener { onBack() }
                    },
                    LinearLayout.LayoutParams(dp(context, 40), dp(context, 40)),
                )
                addView(
                    TextView(context).apply {
                        text = context.getString(R.string.chat_reaction_picker_title)
                        textSize = 14f
                        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                        setTextColor(textColor)
                        includeFontPadding = false
                    },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
                )
            },
            LinearLayout.LayoutParams(width, dp(context, 40)),
        )
        addView(
            View(context).apply { setBackgroundColor(borderColor) },
            LinearLayout.LayoutParams(width, 1).apply { bottomMargin = dp(context, 4) },
        )

        val cell = (width / COLUMNS).coerceAtLeast(1)
        ChatReactionCatalog.all.chunked(COLUMNS).forEach { rowEntries ->
            val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            rowEntries.forEach { entry ->
                row.addView(
                    TextView(context).apply {
                        text = entry.emoji
                        textSize = 22f
                        gravity = Gravity.CENTER
                        includeFontPadding = false
                        contentDescription = context.getString(entry.labelRes)
                        background = GradientDrawable().apply {
                            cornerRadius = dp(context, 10).toFloat()
                            setColor(if (isDark) Color.argb(18, 255, 255, 255) else Color.argb(10, 0, 0, 0))
                        }
                        isClickable = true
                        isFocusable = true
                        setOnClickListener { onSelect(entry.key) }
                    },
                    LinearLayout.LayoutParams(cell - dp(context, 4), dp(context, 44)).apply {
                        leftMargin = dp(context, 2)
                        rightMargin = dp(context, 2)
                    },
                )
            }
            addView(row, LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(context, 4)
            })
        }
    }

    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()
}
