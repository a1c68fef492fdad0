/*
 * Builds the composer bar views in one pass and wires their clicks to a Callbacks implementation.
 * The activity keeps the returned Bar to reach the input, the bubble and the action button. The
 * attach button, the input bubble (EditText plus media toggle) and the action button sit in one
 * horizontal LinearLayout aligned to the bottom. The action button's look and click target live in
 * ActionHandle, which redraws only when text presence or dictation state actually changes. Text
 * changes reach the callbacks and the handle through
 * ChatComposerUiControllerRenderInputTextWatcher, which gets the handle through a Ref.
 */
package ru.ralmeno.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * Builds the composer bar: attach button, the input bubble with the media-panel toggle, and one
 * action button that is "send" while there is text and "microphone" while there is none. The
 * views are returned so the activity can bind the input surface, rich content and the floating
 * bubble to them.
 */
internal object ChatComposerUiController {
    /**
     * A flat subset of ChatThemePalette, so the bar depends only on the colors it draws.
     */
    data class Palette(
        val iconBackground: Int,
        val activeIconBackground: Int,
        val accent: Int,
        val stroke: Int,
        val iconTint: Int,
        val barBackground: Int,
        val barStroke: Int,
        val inputBackground: Int,
        val textColor: Int,
        val hintColor: Int,
        val sendTopColor: Int,
        val sendBottomColor: Int,
        val sendIconTint: Int,
    )

    /**
     * The send icon tint comes from onAccent, because ActionHandle paints it over the send
     * gradient built from sendButtonTop and sendButtonBottom.
     */
    fun palette(theme: ChatThemePalette): Palette = Palette(
        iconBackground = theme.composerIconBackground,
        activeIconBackground = theme.composerActiveIconBackground,
        accent = theme.accent,
        stroke = theme.stroke,
        iconTint = theme.composerIconTint,
        barBackground = theme.composerBackground,
        barStroke = theme.composerStroke,
        inputBackground = theme.composerInputBackground,
        textColor = theme.textMain,
        hintColor = theme.textHint,
        sendTopColor = theme.sendButtonTop,
        sendBottomColor = theme.sendButtonBottom,
        sendIconTint = theme.onAccent,
    )

    /**
     * onSend and onMicClick are never both bound. ActionHandle picks one from the state at its
     * last apply.
     */
    interface Callbacks {
        fun onTextChanged(text: Editable?)
        fun onSend()
        fun onMicClick()
        fun onAttachClick()
        fun onMediaToggleClick()
    }

    /**
     * The send/microphone button. The text watcher switches it on every change, so it always
     * matches whether the input holds anything but whitespace.
     */
    class ActionHandle internal constructor(
        private val button: FrameLayout,
        private val icon: ImageView,
        private val palette: Palette,
        private val callbacks: Callbacks,
    ) {
        /**
         * null means no state has been set yet, so the first updateTextState(false) still applies
         * the microphone look instead of being skipped as unchanged.
         */
        private var hasText: Boolean? = null
        private var speechActive = false

        /**
         * The early return skips rebuilding drawables on every keystroke that does not change
         * whether the input holds text.
         */
        fun updateTextState(hasText: Boolean) {
            if (this.hasText == hasText) return
            this.hasText = hasText
            apply()
        }

        /** Highlights the microphone while dictation listens. */
        fun setSpeechActive(active: Boolean) {
            if (speechActive == active) return
            speechActive = active
            apply()
        }

        private fun apply() {
            // Send takes priority over dictation. With text, the button is send even while speech
            // is active. Only an empty input shows the highlighted microphone with the
            // stop-dictation description, and its click still goes to onMicClick.
            val send = hasText == true
            icon.setImageResource(if (send) R.drawable.ic_chat_send_premium else R.drawable.ic_chat_mic_premium)
            button.contentDescription = when {
                send -> "Отправить"
                speechActive -> "Остановить диктовку"
                else -> "Голосовой ввод"
            }
            button.background = if (send || speechActive) {
                GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(palette.sendTopColor, palette.sendBottomColor)).apply {
                    shape = GradientDrawable.OVAL
                }
            } else {
                GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(palette.iconBackground)
                    setStroke(1, palette.stroke)
                }
            }
            icon.imageTintList = ColorStateList.valueOf(if (send || speechActive) palette.sendIconTint else palette.iconTint)
            // The listener captures send as computed in this call. apply runs again on every state
            // change, so the captured value stays current.
            button.setOnClickListener { if (send) callbacks.onSend() else callbacks.onMicClick() }
        }
    }

    /**
     * The views of one rendered bar. root is what ChatFloatingComposerController floats (it keeps
     * the buttons beside the grown input); bubble is the rounded field around input and toggle.
     */
    class Bar internal constructor(
        val root: LinearLayout,
        val bubble: LinearLayout,
        val input: EditText,
        val toggle: FrameLayout,
        val toggleIcon: ImageView,
        val textWatcher: TextWatcher,
        val actionHandle: ActionHandle,
    )

    fun render(
        context: Context,
        palette: Palette,
        callbacks: Callbacks,
        initialText: CharSequence = "",
        hintText: String = "Сообщение",
    ): Bar {
        /**
         * Bottom gravity keeps the attach and action buttons level with the last line as the input
         * grows. clipChildren false lets children draw outside their bounds.
         */
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM
            setPadding(dp(context, 8), dp(context, 6), dp(context, 8), dp(context, 6))
            background = GradientDrawable().apply {
                setColor(palette.barBackground)
                setStroke(1, palette.barStroke)
            }
            clipChildren = false
        }
        val attach = FrameLayout(context).apply {
            contentDescription = "Прикрепить файл"
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(palette.iconBackground)
                setStroke(1, palette.stroke)
            }
            setOnClickListener { callbacks.onAttachClick() }
            addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_chat_attach_premium)
                imageTintList = ColorStateList.valueOf(palette.iconTint)
            }, FrameLayout.LayoutParams(dp(context, 22), dp(context, 22), Gravity.CENTER))
        }
        root.addView(attach, LinearLayout.LayoutParams(dp(context, 42), dp(context, 42)).apply {
            rightMargin = dp(context, 6)
            bottomMargin = dp(context, 1)
        })

        val bubble = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM
            setPadding(dp(context, 12), dp(context, 3), dp(context, 4), dp(context, 3))
            background = GradientDrawable().apply {
                setColor(palette.inputBackground)
                cornerRadius = dp(context, 21).toFloat()
                setStroke(1, palette.stroke)
            }
        }
        val input = EditText(context).apply {
            hint = hintText
            textSize = 15.5f
            setTextColor(palette.textColor)
            setHintTextColor(palette.hintColor)
            background = null
            setPadding(0, dp(context, 9), 0, dp(context, 9))
            // A multi-line text input that capitalizes sentences. IME_FLAG_NO_EXTRACT_UI keeps the
            // keyboard from replacing the bar with its full-screen edit view.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
            minLines = 1
            // Past COMPACT_MAX_LINES the EditText stops growing and scrolls its content instead.
            maxLines = COMPACT_MAX_LINES
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
        }
        /**
         * Zero width with weight 1 lets the input take all bubble width left after the 36 dp
         * toggle and its margin.
         */
        bubble.addView(input, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val toggleIcon = ImageView(context).apply {
            setImageResource(R.drawable.ic_chat_emoji_premium)
            imageTintList = ColorStateList.valueOf(palette.iconTint)
        }
        val toggle = FrameLayout(context).apply {
            contentDescription = "Открыть эмодзи, GIF и стикеры"
            setOnClickListener { callbacks.onMediaToggleClick() }
            addView(toggleIcon, FrameLayout.LayoutParams(dp(context, 22), dp(context, 22), Gravity.CENTER))
        }
        bubble.addView(toggle, LinearLayout.LayoutParams(dp(context, 36), dp(context, 36)).apply { leftMargin = dp(context, 4) })
        /**
         * The bubble takes the same zero-width, weight-1 share in root, filling the space between
         * the two 42 dp buttons.
         */
        root.addView(bubble, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        /**
         * Starts with no image. The handle sets the mic or send icon at its first updateTextState
         * below.
         */
        val actionIcon = ImageView(context)
        val action = FrameLayout(context).apply {
            addView(actionIcon, FrameLayout.LayoutParams(dp(context, 22), dp(context, 22), Gravity.CENTER))
        }
        root.addView(action, LinearLayout.LayoutParams(dp(context, 42), dp(context, 42)).apply {
            leftMargin = dp(context, 6)
            bottomMargin = dp(context, 1)
        })

        // The handle is assigned before the watcher is attached and before any draft text is
        // restored, as the watcher requires.
        val handleRef = Ref.ObjectRef<ActionHandle>()
        val handle = ActionHandle(action, actionIcon, palette, callbacks)
        handleRef.element = handle
        /**
         * A whitespace-only draft counts as empty. For example, "  \n" shows the microphone, not
         * send.
         */
        handle.updateTextState(initialText.any { !it.isWhitespace() })
        if (initialText.isNotEmpty()) {
            input.setText(initialText)
            // Places the cursor after the restored draft, so typing continues at its end.
            input.setSelection(input.text?.length ?: 0)
        }
        val watcher = ChatComposerUiControllerRenderInputTextWatcher(callbacks, handleRef)
        /**
         * Attached after setText, so restoring the draft does not reach callbacks.onTextChanged.
         * Only the user's later edits do.
         */
        input.addTextChangedListener(watcher)
        return Bar(root, bubble, input, toggle, toggleIcon, watcher, handle)
    }

    /** Lines the bar shows before the bubble starts floating over the list. */
    const val COMPACT_MAX_LINES = 5

    /**
     * Truncates toward zero. For example, 21 dp at density 2.625 gives 55 px.
     */
    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()
}
