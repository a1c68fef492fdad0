/*
 * Wraps the input's selection action mode callback so the previous callback still runs, but the
 * menu it fills is cleared right afterwards. Create and prepare return true, so an empty action
 * mode still starts. runCatching swallows any failure in the previous callback.
 */
package ru.ralmeno.app

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText

/**
 * Скрывает меню action mode нашего composer EditText, не отключая сам action mode.
 *
 * Вызовы делегируются предыдущему callback, после чего меню сразу очищается.
 */
internal class ChatFloatingComposerSelectionActionModeSuppressor(
    private val input: EditText,
) {
    private var installed = false
    private var previousCallback: ActionMode.Callback? = null

    private val suppressingCallback = object : ActionMode.Callback2() {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            runCatching { previousCallback?.onCreateActionMode(mode, menu) }
            menu.clear()
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            runCatching { previousCallback?.onPrepareActionMode(mode, menu) }
            menu.clear()
            return true
        }

        // Item clicks are never handled and never forwarded to the previous callback.
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = false

        override fun onDestroyActionMode(mode: ActionMode) {
            runCatching { previousCallback?.onDestroyActionMode(mode) }
        }
    }

    fun install() {
        if (installed) return
        previousCallback = input.customSelectionActionModeCallback
        input.customSelectionActionModeCallback = suppressingCallback
        installed = true
    }

    fun uninstall() {
        if (!installed) return
        installed = false
        // The identity check leaves alone any callback that other code set after install, so only
        // this wrapper is ever swapped back.
        if (input.customSelectionActionModeCallback === suppressingCallback) {
            input.customSelectionActionModeCallback = previousCallback
        }
        previousCallback = null
    }
}
