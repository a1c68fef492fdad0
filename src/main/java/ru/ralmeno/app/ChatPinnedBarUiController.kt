/*
 * Builds the pinned-message bar shown in a chat: a horizontal row with a pin icon, a two-line text
 * column and, when the state allows it, an unpin button. renderPinnedBar takes content from a
 * PinnedState and every color from a ChatHeaderUiController.Palette, and wires the callbacks to
 * clicks. It returns a detached LinearLayout that the caller adds to its own hierarchy. Sizes go
 * through dp, which scales by display density, and the background comes from
 * verticalGradientDrawable.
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

internal object ChatPinnedBarUiController {
    /**
     * Immutable input for one render. canUnpin defaults to false, so the unpin button appears only
     * when a caller asks for it.
     */
    data class PinnedState(
        val messageId: Long,
        val author: String,
        val text: String,
        val tag: String,
        val canUnpin: Boolean = false
    )

    fun shouldShowUnpinControl(state: PinnedState): Boolean = state.canUnpin

    fun renderPinnedBar(
        context: Context,
        state: PinnedState,
        palette: ChatHeaderUiController.Palette,
        onOpen: () -> Unit,
        onLongClick: (() -> Unit)? = null,
        onUnpin: () -> Unit
    ): LinearLayout = LinearLayout(context).apply {
        // Copies state.tag onto the root view so the bar can later be found by tag, for example
        // with findViewWithTag.
        tag = state.tag
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(context, 12), dp(context, 7), dp(context, 9), dp(context, 7))
        // A radius of 0 gives square corners. The stroke width of 1 is in raw pixels, not dp, so
        // the border stays one pixel thick on every density.
        background = verticalGradientDrawable(
            topColor = palette.pinnedTopColor,
            bottomColor = palette.pinnedBottomColor,
            radius = dp(context, 0),
            strokeColor = palette.pinnedStrokeColor,
            strokeWidth = 1
        )
        isClickable = true
        isFocusable = true
        // Tapping anywhere on the row opens the message, except on the unpin button, whose own
        // click listener handles its touches.
        setOnClickListener { onOpen() }
        if (onLongClick != null) {
            // Returning true marks the long press as consumed, so onOpen does not also fire when
            // the finger lifts.
            setOnLongClickListener {
                onLongClick()
                true
            }
        }

        // The pin icon is a fixed 24 dp wide, stretched to the row height and centered without
        // scaling, with 6 dp of space before the text.
        addView(
            ImageView(context).apply {
                setImageResource(R.drawable.ic_chat_pin_premium)
                imageTintList = ColorStateList.valueOf(palette.iconTintColor)
                scaleType = ImageView.ScaleType.CENTER
                contentDescription = "Закреплённое сообщение"
            },
            LinearLayout.LayoutParams(dp(context, 24), ViewGroup.LayoutParams.MATCH_PARENT).apply {
                rightMargin = dp(context, 6)
            }
        )

        // The text column gets width 0 and weight 1, so it takes all the space left between the
        // pin icon and the optional unpin button. Its lines ellipsize instead of pushing the
        // button off the row.
        addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    TextView(context).apply {
                        text = "Закреплённое сообщение"
                        textSize = 9.2f
                        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                        setTextColor(palette.accentColor)
                        includeFontPadding = false
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                    },
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                )
                addView(
                    TextView(context).apply {
                        // Author and text are joined as "author: text" on one line, and anything
                        // wider than the column is cut with a trailing ellipsis.
                        text = "${state.author}: ${state.text}"
                        textSize = 10.4f
                        setTextColor(palette.textColor)
                        includeFontPadding = false
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                    },
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = dp(context, 2) }
                )
            },
            LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1f
            )
        )

        // Without canUnpin, the row ends at the text column, which then reaches the right padding.
        if (shouldShowUnpinControl(state)) {
            addView(
                ImageView(context).apply {
                    setImageResource(R.drawable.ic_chat_close_premium)
                    imageTintList = ColorStateList.valueOf(palette.iconTintColor)
                    scaleType = ImageView.ScaleType.CENTER
                    contentDescription = "Открепить сообщение"
                    isClickable = true
                    setOnClickListener { onUnpin() }
                },
                LinearLayout.LayoutParams(dp(context, 30), ViewGroup.LayoutParams.MATCH_PARENT).apply {
                    leftMargin = dp(context, 6)
                }
            )
        }
    }

    private fun verticalGradientDrawable(
        topColor: Int,
        bottomColor: Int,
        radius: Int,
        strokeColor: Int,
        strokeWidth: Int = 0
    ): GradientDrawable = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(topColor, bottomColor)
    ).apply {
        cornerRadius = radius.toFloat()
        // A stroke is added only for a positive width, so the default of 0 draws a fill-only
        // gradient.
        if (strokeWidth > 0) setStroke(strokeWidth, strokeColor)
    }

    /**
     * Converts dp to pixels by density and truncates toward zero; for example, 7 dp at density
     * 2.75 gives 19.25, stored as 19.
     */
    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()
}
