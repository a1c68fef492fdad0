/*
 * Adapts the activity's showManagedDialog into a plain function that takes an AlertDialog.
 */
package ru.ralmeno.app

import android.app.AlertDialog

internal class ComposerRowDialogShowRef32(
    private val receiver: GrindChatShellActivity,
) : (AlertDialog) -> Unit {
    override fun invoke(p1: AlertDialog) {
        receiver.showManagedDialog(p1)
    }
}
