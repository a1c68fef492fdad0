/*
 * Makes a view long-clickable and opens message actions on long press, consuming the event.
 */
package ru.ralmeno.app

import android.view.View

internal object ChatMessageMediaLongPressBinder {
    fun bind(view: View, onOpenMessageActions: () -> Unit) {
        view.isLongClickable = true
        view.setOnLongClickListener {
            onOpenMessageActions()
            true
        }
    }
}
