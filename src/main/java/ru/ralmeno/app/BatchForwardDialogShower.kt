/*
 * Exposes the activity's managed dialog display as a plain function taking the dialog.
 */
package ru.ralmeno.app

import android.app.Dialog

internal class BatchForwardDialogShower(
        private val activity: GrindChatShellActivity,
    ) : (Dialog) -> Unit {
        override fun invoke(dialog: Dialog) {
            activity.showManagedDialog(dialog)
        }
    }
