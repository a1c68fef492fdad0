/*
 * Routes dialog clicks to the coordinator's shared room-form handler, along with the form fields
 * captured at construction.
 */
package ru.ralmeno.app

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText

class CreateRoomDialogClickListener(
    val title: EditText,
    val coordinator: ChatAdminRoomManagementCoordinator,
    val slug: EditText,
    val description: EditText,
    val secret: CheckBox
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        // The dialog and button index i pass through unchanged.
        ChatAdminRoomManagementCoordinator.onRoomFormDialogClick(title, coordinator, slug, description, secret, di, i)
    }
}
