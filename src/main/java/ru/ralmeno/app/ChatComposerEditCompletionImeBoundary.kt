package ru.ralmeno.app

import android.content.Context
import android.os.IBinder
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import java.lang.ref.WeakReference

/**
 * Hides the system IME when edit completion unmounts a focused composer.
 * Suppression runs immediately, once on the next frame and once after a short
 * delay; advancing the generation makes the pending passes inert.
 */
internal class ChatComposerEditCompletionImeBoundary private constructor(
    private val context: Context,
    input: EditText,
    focusFallback: View?,
) {
    /**
     * Weak references keep the posted passes from holding the input or fallback alive after the
     * composer unmounts.
     */
    private val inputRef = WeakReference(input)
    private val fallbackRef = focusFallback?.let(::WeakReference)
    private var generation = 1L

    init {
        dismissNowAndAfterComposerReplacement(generation)
    }

    /**
     * All passes scheduled by init carry generation 1, so any increment disables them.
     */
    fun allowRetryFocus() {
        // Advancing the generation makes every scheduled listener from this
        // completion attempt inert before focus can return.
        generation += 1L
    }

    private fun dismissNowAndAfterComposerReplacement(expectedGeneration: Long) {
        suppressIme(expectedGeneration)
        // Passes are posted on the fallback first, because the input may be detached once
        // replaced. If both views are gone, only the immediate pass runs.
        val scheduleView = fallbackRef?.get() ?: inputRef.get() ?: return
        scheduleView.post { suppressIme(expectedGeneration) }
        scheduleView.postDelayed(
            { suppressIme(expectedGeneration) },
            POST_REPLACEMENT_GUARD_MS,
        )
    }

    private fun suppressIme(expectedGeneration: Long) {
        if (generation != expectedGeneration) return
        val input = inputRef.get()
        input?.clearFocus()
        requestFallbackFocus()
        // The window token comes from the input, else from the fallback. With neither, focus is
        // still cleared but no hide request is sent.
        val token: IBinder = input?.windowToken ?: fallbackRef?.get()?.windowToken ?: return
        val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            ?: return
        manager.hideSoftInputFromWindow(token, 0)
    }

    private fun requestFallbackFocus() {
        val fallback = fallbackRef?.get() ?: return
        // Focus moves only to a fallback that is attached and focusable.
        if (fallback.isAttachedToWindow && fallback.isFocusable) {
            fallback.requestFocus()
        }
    }

    companion object {
        // Delay of the last suppression pass after the composer is replaced.
        private const val POST_REPLACEMENT_GUARD_MS = 120L

        fun dismiss(
            context: Context,
            input: EditText,
            focusFallback: View?,
        ): ChatComposerEditCompletionImeBoundary {
            return ChatComposerEditCompletionImeBoundary(context, input, focusFallback)
        }
    }
}
