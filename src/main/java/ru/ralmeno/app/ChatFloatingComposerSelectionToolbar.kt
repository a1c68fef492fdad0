/*
 * Draws a three-button cut/copy/paste bar above an EditText whenever it holds a non-empty
 * selection, and routes touches on those buttons to the field's own context-menu actions. Drawing
 * and touch handling each rebuild the layout from the input's bounds and the host size, so both
 * work from the same rectangles. A button fires only when a press starts and ends on it;
 * pressedAction carries that press between events. cancelTouch clears it without firing.
 */
package ru.ralmeno.app

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.widget.EditText

/**
 * Floating mini-toolbar above the composer offering cut/copy/paste for the current selection.
 */
internal class ChatFloatingComposerSelectionToolbar(private val input: EditText) {
    private enum class Action(val label: String, val androidId: Int) {
        CUT("Вырезать", android.R.id.cut),
        COPY("Копировать", android.R.id.copy),
        PASTE("Вставить", android.R.id.paste)
    }

    private data class ButtonGeometry(val action: Action, val rect: RectF)

    private val density = input.resources.displayMetrics.density
    private val scaledDensity = input.resources.displayMetrics.scaledDensity
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xF52B2B2B.toInt(); style = Paint.Style.FILL }
    private val separatorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x334F4F4F; strokeWidth = dp(1).toFloat() }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF4F4F4.toInt(); textSize = sp(16).toFloat(); textAlign = Paint.Align.CENTER }
    private val menuRect = RectF()
    private val buttons = ArrayList<ButtonGeometry>(3)
    private var pressedAction: Action? = null

    internal val isVisible: Boolean
        get() {
            val length = input.text?.length ?: 0
            val start = input.selectionStart
            val end = input.selectionEnd
            // selectionStart and selectionEnd are negative when there is no selection, and equal
            // when it is collapsed to a cursor, so either case hides the bar.
            return length > 0 && start >= 0 && end >= 0 && start != end
        }

    internal fun draw(canvas: Canvas, inputBounds: FloatArray) {
        if (!isVisible) { pressedAction = null; return }
        // The layout is rebuilt on each frame, so the bar follows the input as it moves.
        computeGeometry(inputBounds, canvas.width.toFloat(), canvas.height.toFloat())
        if (menuRect.isEmpty) return
        val radius = dp(12).toFloat()
        canvas.drawRoundRect(menuRect, radius, radius, backgroundPaint)
        buttons.forEachIndexed { index, button ->
            if (index > 0) canvas.drawLine(button.rect.left, menuRect.top + dp(10), button.rect.left, menuRect.bottom - dp(10), separatorPaint)
            val metrics = textPaint.fontMetrics
            // Ascent is negative and descent positive, so subtracting half their sum centres the
            // glyphs: with ascent -30 and descent 8, the baseline sits 11 px below centerY.
            val baseline = button.rect.centerY() - (metrics.ascent + metrics.descent) / 2f
            canvas.drawText(button.action.label, button.rect.centerX(), baseline, textPaint)
        }
    }

    /** Returns true while this floating toolbar owns the touch sequence. */
    internal fun onTouchEvent(event: MotionEvent, inputBounds: FloatArray, routerWidth: Int, routerHeight: Int): Boolean {
        if (!isVisible) { pressedAction = null; return false }
        computeGeometry(inputBounds, routerWidth.toFloat(), routerHeight.toFloat())
        // Touch coordinates must be in the same space as inputBounds, because buttons are laid out
        // from them.
        val hit = buttons.firstOrNull { it.rect.contains(event.x, event.y) }?.action
        return when (event.actionMasked) {
            // A down outside every button returns false, so the touch reaches views below the bar.
            MotionEvent.ACTION_DOWN -> if (hit == null) false else { pressedAction = hit; true }
            MotionEvent.ACTION_MOVE -> pressedAction != null
            // A release away from the pressed button fires nothing but still consumes the event,
            // because the sequence was owned.
            MotionEvent.ACTION_UP -> {
                val pressed = pressedAction
                pressedAction = null
                if (pressed == null) false else {
                    if (hit == pressed) {
                        // The field takes focus before the action is sent to it.
                        input.requestFocus()
                        input.onTextContextMenuItem(pressed.androidId)
                    }
                    true
                }
            }
            MotionEvent.ACTION_CANCEL -> { val owned = pressedAction != null; pressedAction = null; owned }
            else -> pressedAction != null
        }
    }

    internal fun cancelTouch() { pressedAction = null }

    private fun computeGeometry(inputBounds: FloatArray, routerWidth: Float, routerHeight: Float) {
        buttons.clear()
        if (routerWidth <= 0f || routerHeight <= 0f) { menuRect.setEmpty(); return }
        val margin = dp(12).toFloat()
        val gap = dp(10).toFloat()
        val height = dp(48).toFloat()
        // At density 1, a 400-wide input caps at 330 and is at least 240, then is limited to the
        // host width minus both margins but never below 180. In a 300-wide host this gives 276.
        val width = minOf(inputBounds[2] - inputBounds[0], dp(330).toFloat()).coerceAtLeast(dp(240).toFloat()).coerceAtMost((routerWidth - 2f * margin).coerceAtLeast(dp(180).toFloat()))
        // The bar is centred over the input and kept within the margins. The upper bound is raised
        // to margin so coerceIn does not throw when the bar is wider than the free space.
        val left = (inputBounds[0] + (inputBounds[2] - inputBounds[0] - width) / 2f).coerceIn(margin, (routerWidth - margin - width).coerceAtLeast(margin))
        val bottomLimit = routerHeight - dp(8).toFloat()
        val preferredBottom = inputBounds[1] - gap
        // The bar sits 10dp above the input's top edge, at least 8dp below the host's top, and
        // never below 8dp from its bottom.
        val top = (preferredBottom - height).coerceAtLeast(dp(8).toFloat())
        val bottom = (top + height).coerceAtMost(bottomLimit)
        menuRect.set(left, bottom - height, left + width, bottom)
        val buttonWidth = width / Action.values().size.toFloat()
        // The last button ends exactly at menuRect.right, so float rounding in buttonWidth leaves
        // no gap at the edge.
        Action.values().forEachIndexed { index, action ->
            buttons.add(ButtonGeometry(action, RectF(menuRect.left + index * buttonWidth, menuRect.top, if (index == Action.values().lastIndex) menuRect.right else menuRect.left + (index + 1) * buttonWidth, menuRect.bottom)))
        }
    }

    /**
     * The result is truncated to whole pixels and is never below 1; at density 1.5, dp(12) gives
     * 18.
     */
    private fun dp(value: Int) = (value * density).toInt().coerceAtLeast(1)
    private fun sp(value: Int) = (value * scaledDensity).toInt().coerceAtLeast(1)

    private companion object {
        const val LEFT = 0
        const val TOP = 1
        const val RIGHT = 2
    }
}
