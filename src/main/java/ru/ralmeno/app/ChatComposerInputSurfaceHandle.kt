/*
 * Switches the composer between keyboard mode and media-panel mode. In panel mode the field does
 * not open the soft keyboard on focus and swallows touches, posting onInputActivated on each
 * press, while the toggle is restyled to offer the keyboard. prepareKeyboardReplacement and
 * cancelKeyboardReplacement change only the field's mode and re-derive it from whether a panel is
 * still attached, while finishPanelToKeyboard removes the panel for good. Once release has run,
 * every method returns early.
 */
package ru.ralmeno.app

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.text.TextWatcher
import android.view.MotionEvent
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView

/** Applies input-surface view effects to the composer's text field, media toggle and media panel. */
internal class ChatComposerInputSurfaceHandle(
    private val surfaceHost: ChatComposerBottomSurfaceHost,
    private val input: EditText,
    private val toggle: FrameLayout,
    private val toggleIcon: ImageView,
    private val textWatcher: TextWatcher,
    private val richContentBinding: ChatComposerRichContentReceiver.Binding,
    private var panel: EmojiPanelView?,
    private val palette: ChatComposerUiController.Palette,
    private val onInputActivated: () -> Unit,
    private val floatingInputHandle: ChatFloatingComposerController.Handle,
) {
    /**
     * Set only by release and never cleared, so a released handle cannot be revived.
     */
    private var released: Boolean = false

    init {
        // Whether a panel was supplied at construction decides the starting mode of both the field
        // and the toggle.
        applyInputMode(panelActive = panel != null)
        updateToggle(panelActive = panel != null)
    }

    internal fun prepareKeyboardReplacement() {
        if (released) return
        // The field can raise the keyboard again while the panel stays attached and the toggle
        // keeps its panel styling. A later finishPanelToKeyboard or cancelKeyboardReplacement
        // settles which mode wins.
        applyInputMode(panelActive = false)
    }

    internal fun setPanelHeightPx(heightPx: Int) {
        // After finishPanelToKeyboard or release the panel is null, so late height updates are
        // dropped.
        if (released || panel == null) return
        surfaceHost.setMediaPanelHeightPx(heightPx)
    }

    internal fun updateMediaPanelStates(
        builtInGifState: ChatGifLibraryUiState,
        builtInGifSendingMediaId: Long?,
        gifState: ChatPersonalMediaLibraryUiState,
        gifSendingMediaId: String?,
        builtInStickerState: ChatStickerLibraryUiState,
        builtInStickerSendingMediaId: Long?,
        savedStickersState: ChatStickerLibraryUiState = ChatStickerLibraryUiState.idle(),
        personalStickersState: ChatPersonalStickersUiState = ChatPersonalStickersUiState.idle(),
        stickerState: ChatPersonalMediaLibraryUiState = ChatPersonalMediaLibraryUiState.idle(),
        stickerSendingMediaId: String? = null,
    ): Boolean {
        if (released) return false
        val currentPanel = panel ?: return false
        return currentPanel.updateMediaStates(
            builtInGifState = builtInGifState,
            builtInGifSendingMediaId = builtInGifSendingMediaId,
            savedGifState = gifState,
            savedGifSendingMediaId = gifSendingMediaId,
            stickerState = builtInStickerState,
            stickerSendingMediaId = builtInStickerSendingMediaId,
            savedStickerState = savedStickersState,
            personalStickerState = personalStickersState,
        )
    }

    internal fun finishPanelToKeyboard() {
        if (released) return
        // The panel view is removed before the reference is cleared, so later calls see no panel
        // and do nothing.
        surfaceHost.removeMediaPanel()
        panel = null
        applyInputMode(panelActive = false)
        updateToggle(panelActive = false)
    }

    internal fun cancelKeyboardReplacement() {
        if (released) return
        // Re-derives the mode from the panel reference, so this undoes a
        // prepareKeyboardReplacement only if the panel was not removed in between.
        val stillPanel = panel != null
        applyInputMode(panelActive = stillPanel)
        updateToggle(panelActive = stillPanel)
    }

    internal fun release() {
        if (released) return
        // Setting the flag first makes a second call return at once.
        released = true
        floatingInputHandle.release()
        richContentBinding.release()
        input.removeTextChangedListener(textWatcher)
        input.onFocusChangeListener = null
        input.setOnTouchListener(null)
        // Runs after the focus listener is detached, so losing focus here no longer invokes it.
        input.clearFocus()
        input.animate().cancel()
        toggle.setOnClickListener(null)
        toggle.animate().cancel()
        toggleIcon.animate().cancel()
        panel?.animate()?.cancel()
        panel = null
        surfaceHost.release()
    }

    private fun applyInputMode(panelActive: Boolean) {
        input.showSoftInputOnFocus = !panelActive
        if (!panelActive) {
            input.setOnTouchListener(null)
        } else {
            input.setOnTouchListener { view, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    // Deferred to the next looper turn, so the handle and panel are checked again
                    // when it runs. Either may be gone by then because of release or
                    // finishPanelToKeyboard.
                    view.post {
                        // Only act while this handle is live and the panel is still shown.
                        if (!released && panel != null && view.isAttachedToWindow) {
                            onInputActivated()
                        }
                    }
                }
                // Consume the touch so the field itself does not react while the media panel is shown.
                true
            }
        }
    }

    private fun updateToggle(panelActive: Boolean) {
        val fill = if (panelActive) palette.activeIconBackground else palette.iconBackground
        toggle.background = roundedDrawable(
            fill = fill,
            radius = dp(16),
            stroke = if (panelActive) palette.accent else palette.stroke,
            strokeWidth = 1,
        )
        // The idle toggle is drawn slightly faded and becomes fully opaque while the panel is
        // shown.
        toggle.alpha = if (panelActive) 1f else 0.90f
        toggle.contentDescription = if (panelActive) "Открыть клавиатуру" else "Открыть эмодзи, GIF и стикеры"
        toggleIcon.setImageResource(if (panelActive) R.drawable.ic_chat_keyboard_premium else R.drawable.ic_chat_emoji_premium)
        toggleIcon.imageTintList = ColorStateList.valueOf(palette.iconTint)
        toggleIcon.alpha = if (panelActive) 1f else 0.88f
    }

    private fun roundedDrawable(
        fill: Int,
        radius: Int,
        stroke: Int,
        strokeWidth: Int,
    ): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadius = radius.toFloat()
        setColor(fill)
        setStroke(strokeWidth, stroke)
    }

    private fun dp(value: Int): Int {
        // Rounds down to whole pixels. For example, 16 dp at density 2.75 gives 44 px, and the
        // result is never below 1.
        return (value * toggle.resources.displayMetrics.density).toInt().coerceAtLeast(1)
    }
}
