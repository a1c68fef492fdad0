package ru.ralmeno.app

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText

/**
 * Keeps the form fields and checkbox so the click handler can read their values when a dialog
 * button is pressed.
 */
class CreateRoomDialogClickListener(
    val text: EditText,
    val coordinator: ChatAdminRoomManagementCoordinator,
    val text1: EditText,
    val text2: EditText,
    val box: CheckBox
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        // Note the order: text comes before coordinator here, unlike the constructor.
        ChatAdminRoomManagementCoordinator.onRoomFormDialogClick(text, coordinator, text1, text2, box, di, i)
    }
}
