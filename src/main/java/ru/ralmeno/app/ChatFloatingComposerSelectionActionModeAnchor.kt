/*
 * Replaces the input's selection action mode callback with a wrapper that forwards create,
 * prepare, click and destroy to whatever callback was set before. While the anchor is installed
 * and isActive returns true, the wrapper reports a content rect one pixel high along the input's
 * top edge. install and uninstall each run at most once per cycle because of the installed flag,
 * and uninstall puts the saved callback back.
 */
package ru.ralmeno.app

import android.graphics.Rect
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText

/**
 * Привязывает нативный action mode выделения к верхнему краю поля ввода.
 *
 * Пока якорь установлен и активен, Android получает contentRect высотой 1 px
 * у поля ввода; остальные вызовы делегируются предыдущему callback.
 */
internal class ChatFloatingComposerSelectionActionModeAnchor(
    private val input: EditText,
    private val isActive: () -> Boolean,
) {
    private var installed = false
    private var previousCallback: ActionMode.Callback? = null

    private val anchoredCallback = object : ActionMode.Callback2() {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean =
            previousCallback?.onCreateActionMode(mode, menu) ?: true

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean =
            previousCallback?.onPrepareActionMode(mode, menu) ?: false

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean =
            previousCallback?.onActionItemClicked(mode, item) ?: false

        override fun onDestroyActionMode(mode: ActionMode) {
            previousCallback?.onDestroyActionMode(mode)
        }

        override fun onGetContentRect(mode: ActionMode, view: View, outRect: Rect) {
            // The identity check limits the override to the composer. Other views, or an inactive
            // state, fall back to the previous Callback2 or to the full view bounds.
            if (installed && isActive() && view === input) {
                // A width of 0 before layout becomes 1, so the rect is never empty.
                val width = input.width.coerceAtLeast(1)
                outRect.set(0, 0, width, 1)
                return
            }
            val previousCallback2 = previousCallback as? ActionMode.Callback2
            if (previousCallback2 != null) {
                previousCallback2.onGetContentRect(mode, view, outRect)
            } else {
                outRect.set(0, 0, view.width.coerceAtLeast(1), view.height.coerceAtLeast(1))
            }
        }
    }

    fun install() {
        if (installed) return
        // The callback is saved before it is replaced so that uninstall can restore it and the
        // wrapper can delegate to it.
        previousCallback = input.customSelectionActionModeCallback
        input.customSelectionActionModeCallback = anchoredCallback
        installed = true
    }

    fun uninstall() {
        if (!installed) return
        installed = false
        input.customSelectionActionModeCallback = previousCallback
        previousCallback = null
    }
}
