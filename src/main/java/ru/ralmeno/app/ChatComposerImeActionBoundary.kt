package ru.ralmeno.app

import android.content.Context
import android.os.IBinder
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import java.lang.ref.WeakReference

/**
 * Keeps the composer field from taking focus and showing the IME while one composer action is open.
 *
 * On creation the field loses focus, is made non-focusable and the IME is hidden. An explicit
 * composer intent bumps the generation and cancels passive suppression. The field's original focus
 * eligibility is restored on dismissal or on an explicit composer intent, so the field is never
 * left focus-dead.
 */
internal class ChatComposerImeActionBoundary private constructor(
    private val context: Context,
    input: EditText?,
    focusFallback: View?,
) {
    /**
     * Both views are held weakly, so the boundary and its posted callbacks never keep the field or
     * the fallback alive.
     */
    private val inputRef = input?.let(::WeakReference)
    private val fallbackRef = focusFallback?.let(::WeakReference)
    /**
     * These read the field before init makes it non-focusable, because property initializers run
     * before the init block. Moving init above them would capture false.
     */
    private val originalFocusable = input?.isFocusable == true
    private val originalFocusableInTouchMode = input?.isFocusableInTouchMode == true
    /**
     * With no field there is nothing to restore, so restoration counts as already done.
     */
    private var focusEligibilityRestored = input == null
    private var composerIntentAllowed = false
    private var suppressionGeneration = 0L

    init {
        val input = inputRef?.get()
        if (input != null) {
            input.clearFocus()
            input.isFocusable = false
            input.isFocusableInTouchMode = false
            requestFallbackFocus()
            hideIme(input)
        }
    }

    /** Marks an explicit composer intent: cancels passive suppression and restores focus eligibility. */
    fun allowComposerIntent() {
        composerIntentAllowed = true
        // A new generation makes every callback posted by an earlier onDismiss a no-op.
        suppressionGeneration += 1L
        restoreComposerFocusEligibility()
    }

    /** Restores focus eligibility and, without a composer intent, suppresses passive focus now and after layout. */
    fun onDismiss() {
        restoreComposerFocusEligibility()
        // After an explicit composer intent the field keeps its restored focusability and no
        // suppression runs.
        if (composerIntentAllowed) return

        suppressionGeneration += 1L
        // Each posted callback carries its generation and acts only if no later dismissal or
        // intent has happened.
        val generation = suppressionGeneration
        suppressPassiveFocus(generation)
        // If the field is already gone, no callbacks are posted and only the immediate pass runs.
        inputRef?.get()?.run {
            post { suppressPassiveFocus(generation) }
            // Repeat after a short delay for focus restorers that run after the first post-layout frame.
            postDelayed({ suppressPassiveFocus(generation) }, PASSIVE_GUARD_DELAY_MS)
        }
    }

    private fun restoreComposerFocusEligibility() {
        // Runs at most once, so a later call cannot overwrite focusability that was changed after
        // the first restore.
        if (focusEligibilityRestored) return
        focusEligibilityRestored = true
        inputRef?.get()?.let { input ->
            input.isFocusable = originalFocusable
            input.isFocusableInTouchMode = originalFocusableInTouchMode
        }
    }

    private fun suppressPassiveFocus(generation: Long) {
        if (generation != suppressionGeneration || composerIntentAllowed) return
        val input = inputRef?.get()
        input?.clearFocus()
        requestFallbackFocus()
        hideIme(tokenView = input)
    }

    private fun requestFallbackFocus() {
        fallbackRef?.get()?.takeIf { it.isAttachedToWindow && it.isFocusable }?.requestFocus()
    }

    private fun hideIme(tokenView: View?) {
        // A detached view has no window token. If neither view has one, the IME is left as it is.
        val windowToken: IBinder = tokenView?.windowToken ?: fallbackRef?.get()?.windowToken ?: return
        val inputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
        inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
    }

    companion object {
        private const val PASSIVE_GUARD_DELAY_MS = 96L

        fun begin(
            context: Context,
            input: EditText?,
            focusFallback: View?,
        ): ChatComposerImeActionBoundary = ChatComposerImeActionBoundary(context, input, focusFallback)

        /** Begins a boundary and dismisses it at once without a composer intent. */
        fun suppressPassiveAction(
            context: Context,
            input: EditText?,
            focusFallback: View?,
        ) {
            // Eligibility is restored first, so the field ends up focusable but unfocused with the
            // IME hidden.
            begin(context, input, focusFallback).onDismiss()
        }
    }
}
