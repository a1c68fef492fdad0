/*
 * Builds the bar that stands in for the composer while messages are selected: a cancel button, a
 * count label, a select-all toggle, then forward and delete. render makes a new bar from
 * selectedCount and allSelected on each call and tags it with BAR_TAG. pluralizeMessages supplies
 * the word after the count in the label. iconButton gives every button the same tint, shape and
 * disabled look, and wires the caller's callback only when the button is enabled.
 */
package ru.ralmeno.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Builds the selection bar shown in place of the composer while messages are selected. The bar is
 * rebuilt from the count on every selection change and keeps no references to its views.
 */
object ChatMultiselectUiController {
    const val BAR_TAG = "chat_multiselect_bar"

    data class Callbacks(
        val onCancel: () -> Unit,
        val onToggleSelectAll: () -> Unit,
        val onForward: () -> Unit,
        val onDelete: () -> Unit,
    )

    /**
     * Russian plural of "сообщение" for count: 1, 21, 101 take the singular; 2-4, 22-24 the paucal;
     * 0, 5-20 and every 11-14 ending the genitive plural.
     */
    fun pluralizeMessages(count: Int): String {
        /**
         * abs lets negative counts take the same forms, and the last two digits decide the form:
         * 111 gives 11 (genitive plural), 21 gives last digit 1 (singular).
         */
        val n = kotlin.math.abs(count) % 100
        val last = n % 10
        return when {
            // This is checked before the last digit; otherwise 11 would take the singular and 12
            // to 14 the paucal.
            n in 11..14 -> "сообщений"
            last == 1 -> "сообщение"
            last in 2..4 -> "сообщения"
            else -> "сообщений"
        }
    }

    /**
     * Forward and delete stay disabled with nothing selected, so an empty selection can only be
     * cancelled or filled by select-all.
     */
    fun render(
        context: Context,
        palette: ChatThemePalette,
        selectedCount: Int,
        allSelected: Boolean,
        callbacks: Callbacks,
    ): LinearLayout = LinearLayout(context).apply {
        tag = BAR_TAG
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(context, 8), dp(context, 6), dp(context, 8), dp(context, 6))
        background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(palette.chromeTop, palette.chromeBottom),
        ).apply { setStroke(1, palette.chromeStroke) }
        // Being clickable, the bar takes taps on its empty areas so they do not reach the views
        // behind it.
        isClickable = true

        addView(
            iconButton(context, palette, R.drawable.ic_chat_close_premium, "Отменить выбор", true, callbacks.onCancel),
            LinearLayout.LayoutParams(dp(context, 40), dp(context, 40)),
        )
        addView(
            TextView(context).apply {
                // A count of 0 shows a prompt instead of "Выбрано: 0 сообщений".
                text = if (selectedCount > 0) "Выбрано: $selectedCount ${pluralizeMessages(selectedCount)}" else "Выберите сообщения"
                textSize = 14f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(palette.textMain)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setPadding(dp(context, 8), 0, dp(context, 8), 0)
            },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
        )
        // Select-all is always enabled; it is dimmed to 0.75 unless everything is already
        // selected, which also flips its label to unselect.
        addView(
            iconButton(
                context,
                palette,
                R.drawable.ic_chat_select_premium,
                if (allSelected) "Снять выделение" else "Выбрать все",
                true,
                callbacks.onToggleSelectAll,
            ).apply { alpha = if (allSelected) 1f else 0.75f },
            LinearLayout.LayoutParams(dp(context, 40), dp(context, 40)),
        )
        addView(
            iconButton(context, palette, R.drawable.ic_chat_forward_premium, "Переслать", selectedCount > 0, callbacks.onForward),
            LinearLayout.LayoutParams(dp(context, 40), dp(context, 40)).apply { leftMargin = dp(context, 4) },
        )
        addView(
            iconButton(context, palette, R.drawable.ic_chat_delete_premium, "Удалить", selectedCount > 0, callbacks.onDelete).apply {
                // Overrides the palette.iconTint that iconButton set, so delete alone is drawn in
                // red.
                imageTintList = ColorStateList.valueOf(palette.red)
            },
            LinearLayout.LayoutParams(dp(context, 40), dp(context, 40)).apply { leftMargin = dp(context, 4) },
        )
    }

    private fun iconButton(
        context: Context,
        palette: ChatThemePalette,
        iconRes: Int,
        description: String,
        enabled: Boolean,
        onClick: () -> Unit,
    ): ImageView = ImageView(context).apply {
        setImageResource(iconRes)
        imageTintList = ColorStateList.valueOf(palette.iconTint)
        scaleType = ImageView.ScaleType.CENTER
        contentDescription = description
        background = GradientDrawable().apply {
            setColor(palette.composerIconBackground)
            cornerRadius = dp(context, 14).toFloat()
            setStroke(1, palette.stroke)
        }
        // A disabled button gets no listener at all, so tapping it does nothing; the 0.4 alpha is
        // the only visual cue.
        isEnabled = enabled
        alpha = if (enabled) 1f else 0.4f
        if (enabled) setOnClickListener { onClick() }
    }

    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()
}
