package ru.ralmeno.app

import android.app.AlertDialog
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Shows an AlertDialog through the activity's showManagedDialog. The returned dialog is discarded,
 * so invoke yields Unit.
 */
internal class ComposerRowDialogShowRef31(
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
