/*
 * Runs the restore callback just before the scroll view's tree next draws, then lets that frame
 * draw.
 */
package ru.ralmeno.app

import android.view.ViewTreeObserver
import android.widget.ScrollView

    class ScrollRestorePreDrawListener(
        private val scroll: ScrollView,
        private val restore: () -> Unit
    ) : ViewTreeObserver.OnPreDrawListener {
        
        override fun onPreDraw(): Boolean {
            // The listener removes itself first so later frames don't restore again; a dead
            // observer throws on removal, hence the check.
            if (scroll.viewTreeObserver.isAlive) scroll.viewTreeObserver.removeOnPreDrawListener(this)
            restore()
            return true
        }
    }
