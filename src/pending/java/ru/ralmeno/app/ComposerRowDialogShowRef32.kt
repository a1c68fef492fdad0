package ru.ralmeno.app

import android.app.AlertDialog
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Passes the AlertDialog to showManagedDialog on the activity and ignores the returned dialog, so
 * invoke yields Unit.
 */
internal class ComposerRowDialogShowRef32(
    receiver: GrindChatShellActivity,
) : FunctionReferenceImpl(
    1,
    receiver,
    GrindChatShellActivity::class.java,
    "showManagedDialog",
    "showManagedDialog\$app_debug(Landroid/app/Dialog;)Landroid/app/Dialog;",
    0,
), (AlertDialog) -> Unit {
    override fun invoke(p1: AlertDialog) {
        (receiver as GrindChatShellActivity).showManagedDialog(p1)
    }
}
