/*
 * Builds Android views in code for three chat screen states: a loading spinner with a message, a
 * recoverable error with one or two buttons, and a full-screen fatal error. Loading and error
 * stack their children in a padded vertical column (centerBox), then wrap it in a FrameLayout that
 * centres it vertically (centerFrame). Fatal returns a padded column filled with the palette
 * background. All colours come from Palette, and every dp size is turned into pixels using the
 * display density. Each call creates new views and shares no state with other calls.
 */
package ru.ralmeno.app

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

object ChatScreenStateUiController {
    /**
     * Button label plus the callback the button's click listener invokes.
     */
    data class Action(
        val text: String,
        val onClick: () -> Unit
    )

    /**
     * Colours are packed ARGB ints passed straight to setTextColor, setColor and setStroke;
     * backgroundColor is read only by fatal, so loading and error views leave their background
     * unset.
     */
    data class Palette(
        val backgroundColor: Int,
        val titleColor: Int,
        val bodyColor: Int,
        val buttonBackgroundColor: Int,
        val buttonTextColor: Int,
        val buttonStrokeColor: Int
    )

    fun loading(context: Context, message: String, palette: Palette): View {
        val box = centerBox(context)
        val progress = ProgressBar(context).apply {
            isIndeterminate = true
        }
        /**
         * The spinner gets no layout params, so the column's wrap-content defaults apply; the
         * message below it keeps the 14dp top margin bodyText sets.
         */
        box.addView(progress)
        box.addView(bodyText(context, message, palette))
        return centerFrame(context, box)
    }

    fun error(
        context: Context,
        title: String,
        message: String,
        primaryAction: Action,
        secondaryAction: Action? = null,
        palette: Palette
    ): View {
        val box = centerBox(context)
        box.addView(titleText(context, title, palette))
        box.addView(bodyText(context, message, palette))

        // Buttons are full width and 46dp tall; the primary sits 18dp below the message and the
        // secondary 10dp below the primary.
        box.addView(
            actionButton(context, primaryAction, palette),
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(context, 46)
            ).apply { topMargin = dp(context, 18) }
        )

        // With no secondaryAction only the primary button is added.
        secondaryAction?.let { action ->
            box.addView(
                actionButton(context, action, palette),
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(context, 46)
                ).apply { topMargin = dp(context, 10) }
            )
        }

        return centerFrame(context, box)
    }

    fun fatal(
        context: Context,
        title: String,
        message: String,
        action: Action,
        palette: Palette
    ): View {
        // Unlike loading and error, the column itself is the root, so it fills whatever size its
        // parent gives it and paints the palette background over that whole area.
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(context, 24), dp(context, 24), dp(context, 24), dp(context, 24))
            setBackgroundColor(palette.backgroundColor)
            addView(titleText(context, title, palette))
            addView(bodyText(context, message, palette))
            addView(
                actionButton(context, action, palette),
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(context, 46)
                ).apply { topMargin = dp(context, 20) }
            )
        }
    }

    private fun centerBox(context: Context): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            // Padding is horizontal only; vertical spacing comes from each child's top margin.
            setPadding(dp(context, 18), 0, dp(context, 18), 0)
        }
    }

    /**
     * The box fills the width but wraps its height, and Gravity.CENTER places that shorter box in
     * the frame's vertical middle.
     */
    private fun centerFrame(context: Context, box: LinearLayout): FrameLayout {
        return FrameLayout(context).apply {
            addView(
                box,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            )
        }
    }

    private fun titleText(context: Context, value: String, palette: Palette): TextView {
        return TextView(context).apply {
            text = value
            textSize = 18f
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            gravity = Gravity.CENTER
            includeFontPadding = false
            setTextColor(palette.titleColor)
        }
    }

    private fun bodyText(context: Context, value: String, palette: Palette): TextView {
        return TextView(context).apply {
            text = value
            textSize = 13.5f
            // Adds 4dp of extra pixels between lines, while the 1.0 multiplier keeps the normal
            // line height.
            setLineSpacing(dp(context, 4).toFloat(), 1.0f)
            gravity = Gravity.CENTER
            includeFontPadding = false
            setTextColor(palette.bodyColor)
            // The body sets its own layout params, so callers that add it without params keep its
            // 14dp top margin; the title has none and sits flush at the top.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(context, 14) }
        }
    }

    private fun actionButton(context: Context, action: Action, palette: Palette): Button {
        return Button(context).apply {
            text = action.text
            textSize = 13f
            typeface = Typeface.create("sans-serif-black", Typeface.BOLD)
            letterSpacing = 0.06f
            setTextColor(palette.buttonTextColor)
            // The stroke width of 1 is in raw pixels, not converted through dp, so it stays one
            // pixel at any density.
            background = roundedDrawable(
                color = palette.buttonBackgroundColor,
                radius = dp(context, 4),
                strokeColor = palette.buttonStrokeColor,
                strokeWidth = 1
            )
            setOnClickListener { action.onClick() }
        }
    }

    private fun roundedDrawable(
        color: Int,
        radius: Int,
        strokeColor: Int,
        strokeWidth: Int = 0
    ): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius.toFloat()
            // A stroke is drawn only for a positive width, so the default of 0 yields a plain
            // filled shape.
            if (strokeWidth > 0) {
                setStroke(strokeWidth, strokeColor)
            }
        }
    }

    /**
     * Truncates toward zero, e.g. 46dp at density 2.625 gives 120.75 and becomes 120 px.
     */
    private fun dp(context: Context, value: Int): Int {
        return (value * context.resources.displayMetrics.density).toInt()
    }
}
