package ru.ralmeno.app

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout

/**
 * Lets the composer's input bubble grow over the message list once the text no longer fits the
 * compact bar: the bubble widens to the viewport bounds the lift coordinator resolves and grows
 * upward, and every geometry change is reported so the list is lifted above it.
 */
internal object ChatFloatingComposerController {
    /** Owns one attachment; release undoes everything attach changed. Safe to call twice. */
    class Handle internal constructor(private val onRelease: () -> Unit) {
        private var released = false

        fun release() {
            if (released) return
            released = true
            onRelease()
        }
    }

    /**
     * bubble is the floating part of the composer that holds input (the whole bar, so its buttons
     * stay reachable). It expands while the input is focused and holds more than compactMaxLines
     * lines. onGeometry and resolveExpandedBounds are
     * ChatComposerViewportLiftCoordinator's onComposerGeometry and resolveExpandedBounds.
     */
    fun attach(
        bubble: View,
        input: EditText,
        compactMaxLines: Int,
        onGeometry: (View, ChatComposerViewportLiftCoordinator.BubbleGeometry) -> Unit,
        resolveExpandedBounds: (ChatComposerViewportLiftCoordinator.BoundsRequest) -> ChatComposerViewportLiftCoordinator.ExpandedBounds,
    ): Handle {
        val originalWidth = bubble.layoutParams?.width ?: ViewGroup.LayoutParams.MATCH_PARENT
        // A weighted child would ignore the expanded width, so the weight is lifted while expanded.
        val originalWeight = (bubble.layoutParams as? LinearLayout.LayoutParams)?.weight ?: 0f
        val originalMaxLines = input.maxLines
        val originalTranslationZ = bubble.translationZ
        val parent = bubble.parent as? ViewGroup
        val originalClipChildren = parent?.clipChildren ?: true
        var expanded = false
        var compactWidth = 0
        var compactHeight = 0
        val anchor = ChatFloatingComposerSelectionActionModeAnchor(input) { expanded }

        fun reportGeometry() {
            if (!bubble.isAttachedToWindow || bubble.height <= 0) return
            val location = IntArray(2).also(bubble::getLocationOnScreen)
            onGeometry(bubble, ChatComposerViewportLiftCoordinator.BubbleGeometry(location[1], location[1] + bubble.height))
        }

        fun collapse() {
            if (!expanded) return
            expanded = false
            bubble.layoutParams = bubble.layoutParams?.apply {
                width = originalWidth
                (this as? LinearLayout.LayoutParams)?.weight = originalWeight
            }
            bubble.translationX = 0f
            bubble.translationZ = originalTranslationZ
            input.maxLines = originalMaxLines
            parent?.clipChildren = originalClipChildren
        }

        fun expand() {
            if (!bubble.isAttachedToWindow || bubble.width <= 0) return
            if (!expanded) {
                compactWidth = bubble.width
                compactHeight = bubble.height
            }
            val location = IntArray(2).also(bubble::getLocationOnScreen)
            // The compact left is where the bubble sits without the expansion shift.
            val compactLeft = location[0] - bubble.translationX.toInt()
            val bounds = resolveExpandedBounds(
                ChatComposerViewportLiftCoordinator.BoundsRequest(
                    compactLeftOnScreenPx = compactLeft,
                    compactWidthPx = compactWidth,
                    bubbleBottomOnScreenPx = location[1] + bubble.height,
                    minimumHeightPx = compactHeight,
                )
            )
            // The input may use the bubble's whole height except its own padding and chrome.
            val chrome = (bubble.height - input.height).coerceAtLeast(0)
            val lineHeight = input.lineHeight.coerceAtLeast(1)
            val lines = ((bounds.maxHeightPx - chrome - input.paddingTop - input.paddingBottom) / lineHeight).coerceAtLeast(compactMaxLines)
            expanded = true
            parent?.clipChildren = false
            bubble.translationZ = originalTranslationZ + bubble.resources.displayMetrics.density * 6f
            if (bubble.layoutParams?.width != bounds.widthPx) {
                bubble.layoutParams = bubble.layoutParams?.apply {
                    width = bounds.widthPx
                    (this as? LinearLayout.LayoutParams)?.weight = 0f
                }
            }
            bubble.translationX = bounds.translationXPx
            if (input.maxLines != lines) input.maxLines = lines
        }

        fun update() {
            val wantsExpanded = input.hasFocus() && input.lineCount > compactMaxLines
            if (wantsExpanded) expand() else collapse()
        }

        val layoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            reportGeometry()
        }
        val inputLayoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            // Line count is only known after layout, so the decision is taken here.
            bubble.post { update() }
        }
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                bubble.post { update() }
            }
        }
        val previousFocusListener = input.onFocusChangeListener
        val focusListener = View.OnFocusChangeListener { view, hasFocus ->
            previousFocusListener?.onFocusChange(view, hasFocus)
            update()
        }
        bubble.addOnLayoutChangeListener(layoutListener)
        input.addOnLayoutChangeListener(inputLayoutListener)
        input.addTextChangedListener(watcher)
        input.onFocusChangeListener = focusListener
        anchor.install()
        bubble.post { reportGeometry() }

        return Handle {
            bubble.removeOnLayoutChangeListener(layoutListener)
            input.removeOnLayoutChangeListener(inputLayoutListener)
            input.removeTextChangedListener(watcher)
            if (input.onFocusChangeListener === focusListener) input.onFocusChangeListener = previousFocusListener
            anchor.uninstall()
            collapse()
            // A hidden geometry drops any lift this bubble caused.
            onGeometry(bubble, ChatComposerViewportLiftCoordinator.BubbleGeometry.HIDDEN)
        }
    }
}
