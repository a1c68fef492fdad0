/*
 * Builds the Android AlertDialogs for creating, managing and renaming personal sticker packs, and
 * for deleting packs and single stickers. Each public entry builds a dialog, then either hands it
 * to the optional showDialog callback or shows it itself. The manage menu routes its choices to
 * the private rename and delete-pack dialogs, passing the same callback on. Confirmed actions go
 * to the controller with a completion callback, and only a failure gives feedback, as a short
 * Toast with the error text.
 */
package ru.ralmeno.app

import android.app.AlertDialog
import android.content.Context
import android.widget.EditText
import android.widget.Toast

/**
 * Диалоги управления персональными стикерпаками.
 */
object ChatPersonalStickerManagerBottomSheet {

    fun showCreatePackDialog(
        context: Context,
        controller: ChatPersonalStickerController,
        showDialog: ((AlertDialog) -> Unit)? = null
    ) {
        // Padding is converted from dp so the field keeps the same physical inset on any screen
        // density.
        val input = EditText(context).apply {
            hint = "Название пака (до 50 символов)"
            maxLines = 1
            textSize = 14f
            setPadding(dp(context, 14), dp(context, 10), dp(context, 14), dp(context, 10))
        }
        val builder = AlertDialog.Builder(context)
            .setTitle("Новый стикерпак")
            .setView(input)
            .setPositiveButton("Создать") { _, _ ->
                val name = input.text.toString().trim()
                // A blank or all-space name makes no controller call and shows no message; the
                // button still closes the dialog.
                if (name.isNotBlank()) {
                    controller.createPack(name) { success, error ->
                        if (!success) {
                            Toast.makeText(context, "Ошибка: $error", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            .setNegativeButton("Отмена", null)
        val dialog = builder.create()
        // When a callback is given, the caller owns showing the dialog; without one it is shown
        // right away.
        if (showDialog != null) showDialog(dialog) else dialog.show()
    }

    fun showManagePackDialog(
        context: Context,
        pack: ChatPersonalStickerPack,
        controller: ChatPersonalStickerController,
        onPickImages: () -> Unit,
        showDialog: ((AlertDialog) -> Unit)? = null
    ) {
        // The position of each label must match the index branches in the when below, so
        // reordering one requires reordering the other.
        val options = arrayOf(
            "Добавить стикеры из галереи",
            "Переименовать пак",
            "Удалить пак"
        )
        val builder = AlertDialog.Builder(context)
            .setTitle("Пак: ${pack.name}")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> onPickImages()
                    // The rename and delete dialogs receive the same showDialog, so they are shown
                    // the same way as this menu.
                    1 -> showRenamePackDialog(context, pack, controller, showDialog)
                    2 -> showDeletePackConfirm(context, pack, controller, showDialog)
                }
            }
            .setNegativeButton("Закрыть", null)
        val dialog = builder.create()
        if (showDialog != null) showDialog(dialog) else dialog.show()
    }

    fun showDeleteStickerConfirm(
        context: Context,
        item: ChatPersonalStickerItem,
        controller: ChatPersonalStickerController,
        showDialog: ((AlertDialog) -> Unit)? = null
    ) {
        val builder = AlertDialog.Builder(context)
            .setTitle("Удалить стикер?")
            .setMessage("Стикер будет удален из вашего персонального пака.")
            .setPositiveButton("Удалить") { _, _ ->
                controller.deleteSticker(item.id) { success, error ->
                    if (!success) {
                        Toast.makeText(context, "Ошибка удаления: $error", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton("Отмена", null)
        val dialog = builder.create()
        if (showDialog != null) showDialog(dialog) else dialog.show()
    }

    private fun showRenamePackDialog(
        context: Context,
        pack: ChatPersonalStickerPack,
        controller: ChatPersonalStickerController,
        showDialog: ((AlertDialog) -> Unit)? = null
    ) {
        val input = EditText(context).apply {
            // The field starts with the current name, and the cursor goes to its end so the user
            // can edit it straight away.
            setText(pack.name)
            setSelection(pack.name.length)
            hint = "Новое название"
            maxLines = 1
            textSize = 14f
            setPadding(dp(context, 14), dp(context, 10), dp(context, 14), dp(context, 10))
        }
        val builder = AlertDialog.Builder(context)
            .setTitle("Переименовать пак")
            .setView(input)
            .setPositiveButton("Сохранить") { _, _ ->
                val newName = input.text.toString().trim()
                // The comparison uses the trimmed text, so "  Cats " against the name "Cats"
                // counts as unchanged and makes no rename call.
                if (newName.isNotBlank() && newName != pack.name) {
                    controller.renamePack(pack.id, newName) { success, error ->
                        if (!success) {
                            Toast.makeText(context, "Ошибка: $error", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            .setNegativeButton("Отмена", null)
        val dialog = builder.create()
        if (showDialog != null) showDialog(dialog) else dialog.show()
    }

    private fun showDeletePackConfirm(
        context: Context,
        pack: ChatPersonalStickerPack,
        controller: ChatPersonalStickerController,
        showDialog: ((AlertDialog) -> Unit)? = null
    ) {
        val builder = AlertDialog.Builder(context)
            .setTitle("Удалить пак ${pack.name}?")
            .setMessage("Все стикеры (${pack.stickerCount}) из этого пака будут удалены.")
            .setPositiveButton("Удалить") { _, _ ->
                controller.deletePack(pack.id) { success, error ->
                    if (!success) {
                        Toast.makeText(context, "Ошибка удаления: $error", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .setNegativeButton("Отмена", null)
        val dialog = builder.create()
        if (showDialog != null) showDialog(dialog) else dialog.show()
    }

    private fun dp(context: Context, value: Int): Int {
        // The result is truncated, not rounded: at density 1.33, 14 dp gives 18.62 and becomes 18
        // px, while at 2.0 it gives exactly 28.
        return (value * context.resources.displayMetrics.density).toInt()
    }
}
