/*
 * Forwards any AlertDialog it receives to the activity's showManagedDialog; nothing here is
 * specific to polls.
 */
package ru.ralmeno.app

import android.app.AlertDialog

internal class CreatePollDialogShower(
    private val receiver: GrindChatShellActivity,
) : (AlertDialog) -> Unit {
    override fun invoke(p1: AlertDialog) {
        receiver.showManagedDialog(p1)
    }
}
