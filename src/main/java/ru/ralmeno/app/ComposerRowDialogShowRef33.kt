/*
 * Each call hands the given AlertDialog to the activity's showManagedDialog and does nothing else.
 */
package ru.ralmeno.app

import android.app.AlertDialog

internal class ComposerRowDialogShowRef33(
    private val receiver: GrindChatShellActivity,
) : (AlertDialog) -> Unit {
    override fun invoke(p1: AlertDialog) {
        receiver.showManagedDialog(p1)
    }
}
