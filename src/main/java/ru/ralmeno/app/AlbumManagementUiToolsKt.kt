/*
 * Builds three album dialogs in code as Context extensions: an actions sheet, an edit form and a
 * delete confirmation, plus the shared button and row factories they use. Each dialog follows the
 * same order: create a title-less Dialog, fill a vertical LinearLayout that has a dark gradient
 * background, set it as content, clear the window background, show the dialog, then size the
 * window. The actions sheet only dismisses itself and hands control to onEdit or onDelete. The
 * edit and delete dialogs instead pass the caller setBusy and close callbacks, so the caller
 * drives the busy state and the closing while its own work runs.
 */
package ru.ralmeno.app

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

/**
 * Shows a menu of album actions. The edit and delete rows appear only when canManage is true, so
 * an album that cannot be managed gets just the title, a note and the cancel row.
 */
fun Context.mainActivityShowAlbumActionsSheet(
    album: ApiClient.Album,
    canManage: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    val dialog = Dialog(this)
    // Without a title bar, the custom box makes up the whole dialog.
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    val box = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dpInt(16), dpInt(15), dpInt(16), dpInt(16))
        background = verticalGradientDrawable(
            Color.rgb(18, 19, 23),
            Color.rgb(7, 8, 11),
            dpInt(4),
            Color.argb(30, 255, 255, 255),
            1
        )
    }
    box.addView(TextView(this).apply {
        // A blank title falls back to a fixed label so the header is never empty; long titles wrap
        // to two lines and end in an ellipsis.
        text = album.title.ifBlank { "Альбом" }
        textSize = 18f
        typeface = Typeface.DEFAULT_BOLD
        includeFontPadding = false
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
        setTextColor(Color.rgb(244, 246, 250))
    }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dpInt(7) })
    box.addView(TextView(this).apply {
        text = if (canManage) "Управление альбомом" else "Этот альбом нельзя редактировать"
        textSize = 12.2f
        includeFontPadding = false
        setTextColor(Color.argb(168, 184, 190, 202))
    }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dpInt(13) })

    if (canManage) {
        box.addView(
            albumActionRow("Редактировать альбом") {
                // The sheet is dismissed before onEdit runs, so a dialog opened by the callback
                // does not appear with this sheet still showing beneath it.
                dialog.dismiss()
                onEdit()
            },
            LinearLayout.LayoutParams(-1, dpInt(44)).apply { bottomMargin = dpInt(7) }
        )
        box.addView(
            albumActionRow("Удалить альбом", danger = true) {
                dialog.dismiss()
                onDelete()
            },
            LinearLayout.LayoutParams(-1, dpInt(44)).apply { bottomMargin = dpInt(9) }
        )
    }
    box.addView(
        albumActionRow("Отмена") { dialog.dismiss() },
        LinearLayout.LayoutParams(-1, dpInt(44))
    )

    dialog.setContentView(box)
    // Clearing the window background leaves only the box's rounded gradient drawable visible, so
    // its corners are not framed by the default dialog background.
    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    dialog.show()
    // Width is the screen width in pixels minus 32dp, but never below 300dp. On a screen 400dp
    // wide this gives 368dp, while on one 320dp wide the 288dp result is raised to 300dp. Height
    // wraps the content.
    dialog.window?.setLayout(
        resources.displayMetrics.widthPixels.minus(dpInt(32)).coerceAtLeast(dpInt(300)),
        WindowManager.LayoutParams.WRAP_CONTENT
    )
}

/**
 * Shows the album edit form; nothing is saved here. On a valid save, onSubmit gets the trimmed
 * name, the switch state and whatever cover URI getSelectedCoverUri returns at that moment, along
 * with setBusy and close callbacks. The caller must later call close, or call setBusy(false) to
 * re-enable the buttons, or the form stays locked.
 */
fun Context.mainActivityShowAlbumEditSheet(
    album: ApiClient.Album,
    textMain: Int,
    textMuted: Int,
    accent: Int,
    loadCover: (String?, ImageView, Int, Int) -> Unit,
    onCoverViewsReady: (ImageView, TextView) -> Unit,
    onPickCover: () -> Unit,
    getSelectedCoverUri: () -> Uri?,
    onSubmit: (
        albumName: String,
        isPublic: Boolean,
        coverUri: Uri?,
        setBusy: (Boolean) -> Unit,
        close: () -> Unit
    ) -> Unit,
    onDismiss: () -> Unit
) {
    val dialog = Dialog(this)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    val box = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dpInt(18), dpInt(17), dpInt(18), dpInt(18))
        background = verticalGradientDrawable(
            Color.rgb(18, 19, 23),
            Color.rgb(7, 8, 11),
            dpInt(4),
            Color.argb(30, 255, 255, 255),
            1
        )
    }
    box.addView(TextView(this).apply {
        text = "Редактировать альбом"
        textSize = 20f
        typeface = Typeface.DEFAULT_BOLD
        includeFontPadding = false
        setTextColor(textMain)
    }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dpInt(8) })
    box.addView(TextView(this).apply {
        text = "Название, публичность и обложка. Треки и файлы не затрагиваются."
        textSize = 12.2f
        includeFontPadding = false
        setLineSpacing(dpInt(2).toFloat(), 1f)
        setTextColor(textMuted)
    }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dpInt(14) })

    val coverFrame = FrameLayout(this).apply {
        background = roundedDrawable(
            Color.rgb(24, 27, 33),
            dpInt(8),
            Color.argb(34, 255, 255, 255),
            1
        )
        // Tapping anywhere on the cover frame, including the hint overlay, asks the caller to pick
        // a new cover.
        setSafeClickListener { onPickCover() }
    }
    val coverPreview = ImageView(this).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
    }
    coverFrame.addView(coverPreview, FrameLayout.LayoutParams(-1, -1))
    // The current cover is loaded into the preview through the caller's loader. A cover picked
    // later is not shown by this function but through the views handed over by onCoverViewsReady.
    loadCover(album.coverUrl, coverPreview, dpInt(8), 240)
    val coverHint = TextView(this).apply {
        text = "СМЕНИТЬ ОБЛОЖКУ"
        textSize = 10.4f
        typeface = Typeface.DEFAULT_BOLD
        letterSpacing = 0.08f
        gravity = Gravity.CENTER
        includeFontPadding = false
        setTextColor(Color.argb(220, 255, 255, 255))
        background = roundedDrawable(Color.argb(105, 0, 0, 0), dpInt(8))
    }
    // The hint fills the whole frame above the preview with a translucent black background, so the
    // cover stays visible beneath the label.
    coverFrame.addView(coverHint, FrameLayout.LayoutParams(-1, -1))
    // This function keeps no reference to a picked cover, so the caller gets both views in order
    // to update the preview or the hint after a pick.
    onCoverViewsReady(coverPreview, coverHint)
    box.addView(coverFrame, LinearLayout.LayoutParams(dpInt(134), dpInt(134)).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        bottomMargin = dpInt(14)
    })

    val titleInput = EditText(this).apply {
        setText(album.title)
        setSingleLine(true)
        textSize = 14f
        setTextColor(textMain)
        setHintTextColor(Color.argb(128, 210, 215, 225))
        background = roundedDrawable(
            Color.rgb(24, 28, 35),
            dpInt(3),
            Color.argb(24, 255, 255, 255),
            1
        )
        setPadding(dpInt(12), 0, dpInt(12), 0)
    }
    // Local copy of the visibility flag. It starts from the album's value, the switch listener
    // updates it, and submit reads this variable rather than the switch.
    var selectedPublic = album.isPublic
    val visibilitySwitch = Switch(this).apply {
        isChecked = selectedPublic
        text = "Публичный альбом"
        textSize = 12.4f
        includeFontPadding = false
        setTextColor(textMain)
        setOnCheckedChangeListener { _, checked -> selectedPublic = checked }
    }
    val cancel = albumActionButton("Отмена")
    cancel.setSafeClickListener { dialog.dismiss() }
    val save = albumActionButton("Сохранить").apply {
        setTextColor(Color.WHITE)
        background = roundedDrawable(accent, dpInt(3))
    }
    save.setSafeClickListener {
        // A null or whitespace-only title becomes an empty string; the tap then does nothing, with
        // no message and no busy state.
        val name = titleInput.text?.toString()?.trim().orEmpty()
        if (name.isBlank()) return@setSafeClickListener
        // Buttons are locked before onSubmit runs, so a second tap cannot submit again while the
        // caller's work is in progress.
        editSheetSetBusy(cancel, save, true)
        onSubmit(
            name,
            selectedPublic,
            getSelectedCoverUri(),
            { busy -> editSheetSetBusy(cancel, save, busy) },
            { dialog.dismiss() }
        )
    }
    box.addView(
        titleInput,
        LinearLayout.LayoutParams(-1, dpInt(48)).apply { bottomMargin = dpInt(10) }
    )
    box.addView(
        visibilitySwitch,
        LinearLayout.LayoutParams(-1, dpInt(44)).apply { bottomMargin = dpInt(12) }
    )
    // Both buttons get zero width and weight 1, so they split the row evenly. The 7dp margins on
    // their facing sides make a 14dp gap.
    box.addView(LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(
            cancel,
            LinearLayout.LayoutParams(0, dpInt(44), 1f).apply { marginEnd = dpInt(7) }
        )
        addView(
            save,
            LinearLayout.LayoutParams(0, dpInt(44), 1f).apply { marginStart = dpInt(7) }
        )
    }, LinearLayout.LayoutParams(-1, -2))
    // onDismiss fires however the dialog closes: through the cancel button, through the close
    // callback given to onSubmit, or when the dialog is cancelled.
    dialog.setOnDismissListener { onDismiss() }
    // The form is wrapped in a ScrollView so it can scroll when its content is taller than the
    // window.
    dialog.setContentView(ScrollView(this).apply { addView(box) })
    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    dialog.show()
    // This uses the same sizing rule as the actions sheet, with a 24dp inset and a 320dp floor, so
    // a 360dp screen yields 336dp.
    dialog.window?.setLayout(
        resources.displayMetrics.widthPixels.minus(dpInt(24)).coerceAtLeast(dpInt(320)),
        WindowManager.LayoutParams.WRAP_CONTENT
    )
}

/**
 * Puts the edit form's two buttons into or out of the busy state. Busy disables and dims both
 * buttons and switches the save label to a progress text. Passing false restores the starting
 * labels and full alpha.
 */
private fun editSheetSetBusy(cancel: Button, save: Button, busy: Boolean) {
    cancel.isEnabled = !busy
    save.isEnabled = !busy
    cancel.alpha = if (busy) 0.42f else 1f
    save.alpha = if (busy) 0.7f else 1f
    save.text = if (busy) "Сохранение..." else "Сохранить"
}

/**
 * Asks for confirmation before an album is deleted. A delete tap sets the busy state at once and
 * hands onDelete the same kind of setBusy and close callbacks as the edit form. Unlike that form,
 * there is no input check and no dismiss callback.
 */
fun Context.mainActivityShowAlbumDeleteConfirm(
    album: ApiClient.Album,
    accentDanger: Int,
    onDelete: (
        setBusy: (Boolean) -> Unit,
        close: () -> Unit
    ) -> Unit
) {
    val dialog = Dialog(this)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    val box = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dpInt(18), dpInt(17), dpInt(18), dpInt(18))
        background = verticalGradientDrawable(
            Color.rgb(18, 19, 23),
            Color.rgb(7, 8, 11),
            dpInt(4),
            Color.argb(30, 255, 255, 255),
            1
        )
    }
    box.addView(TextView(this).apply {
        text = "Удалить альбом?"
        textSize = 20f
        typeface = Typeface.DEFAULT_BOLD
        includeFontPadding = false
        setTextColor(Color.rgb(244, 246, 250))
    }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dpInt(8) })
    box.addView(TextView(this).apply {
        // Body text comes from a string resource formatted with the album title. When the title is
        // blank, a fallback title from resources is used instead.
        text = getString(
            R.string.album_delete_body,
            album.title.ifBlank { getString(R.string.album_fallback_title) }
        )
        textSize = 12.4f
        includeFontPadding = false
        setLineSpacing(dpInt(2).toFloat(), 1f)
        setTextColor(Color.argb(168, 184, 190, 202))
    }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dpInt(16) })

    val cancel = albumActionButton("Отмена")
    cancel.setSafeClickListener { dialog.dismiss() }
    val delete = albumActionButton("Удалить").apply {
        setTextColor(Color.WHITE)
        background = roundedDrawable(accentDanger, dpInt(3))
    }
    delete.setSafeClickListener {
        // Both buttons are locked before onDelete runs, so repeated taps cannot start the deletion
        // twice.
        deleteConfirmSetBusy(cancel, delete, true)
        onDelete(
            { busy -> deleteConfirmSetBusy(cancel, delete, busy) },
            { dialog.dismiss() }
        )
    }
    box.addView(LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(
            cancel,
            LinearLayout.LayoutParams(0, dpInt(44), 1f).apply { marginEnd = dpInt(7) }
        )
        addView(
            delete,
            LinearLayout.LayoutParams(0, dpInt(44), 1f).apply { marginStart = dpInt(7) }
        )
    }, LinearLayout.LayoutParams(-1, -2))
    dialog.setContentView(box)
    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    dialog.show()
    dialog.window?.setLayout(
        resources.displayMetrics.widthPixels.minus(dpInt(24)).coerceAtLeast(dpInt(320)),
        WindowManager.LayoutParams.WRAP_CONTENT
    )
}

/**
 * Applies the same busy toggling as the edit form to the cancel and delete buttons, using the
 * delete labels.
 */
private fun deleteConfirmSetBusy(cancel: Button, delete: Button, busy: Boolean) {
    cancel.isEnabled = !busy
    delete.isEnabled = !busy
    cancel.alpha = if (busy) 0.42f else 1f
    delete.alpha = if (busy) 0.7f else 1f
    delete.text = if (busy) "Удаление..." else "Удалить"
}

/**
 * Base style for the paired dialog buttons: text in the case given, with a faint translucent fill
 * and border. Callers override the text color and background for the primary button.
 */
private fun Context.albumActionButton(label: String) = Button(this).apply {
    text = label
    textSize = 12.4f
    isAllCaps = false
    includeFontPadding = false
    setTextColor(Color.rgb(238, 241, 247))
    background = roundedDrawable(
        Color.argb(30, 255, 255, 255),
        dpInt(3),
        Color.argb(24, 255, 255, 255),
        1
    )
}

/**
 * Builds a menu row for the actions sheet. The danger flag changes only the text color, to a red
 * tone. Clicks go through setSafeClickListener like the dialog buttons.
 */
private fun Context.albumActionRow(
    label: String,
    danger: Boolean = false,
    onClick: () -> Unit
) = TextView(this).apply {
    text = label
    textSize = 14f
    gravity = Gravity.CENTER_VERTICAL
    includeFontPadding = false
    setSingleLine(true)
    ellipsize = TextUtils.TruncateAt.END
    // Rows are single-line and ellipsized, so a long label cannot grow past the fixed 44dp row
    // height set by the caller.
    setTextColor(if (danger) Color.rgb(255, 128, 112) else Color.rgb(232, 235, 242))
    setPadding(dpInt(12), 0, dpInt(12), 0)
    background = roundedDrawable(
        Color.argb(24, 255, 255, 255),
        dpInt(3),
        Color.argb(20, 255, 255, 255),
        1
    )
    setSafeClickListener { onClick() }
}
