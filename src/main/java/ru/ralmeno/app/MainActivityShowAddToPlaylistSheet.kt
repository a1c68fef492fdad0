/*
 * Fetches the user's playlists for the add-to-playlist sheet and passes them to the sheet renderer
 * along with the track id. An auth failure closes the sheet before prompting login, and other
 * failures show a status message.
 */
package ru.ralmeno.app

import android.app.Dialog
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal suspend fun MainActivity.loadAddToPlaylistSheet(
    dialog: Dialog,
    status: TextView,
    closingSheet: Ref.BooleanRef,
    sheet: LinearLayout,
    listBox: LinearLayout,
    trackId: Long
) {
    val result = ApiClient.loadPlaylists()
    // Returns early if the dialog was dismissed during the request, so a closed sheet is never
    // updated.
    if (!dialog.isShowing) return

    if (!result.ok) {
        if (result.error == "auth_required") {
            closeAddToPlaylistSheet(closingSheet, dialog, sheet, this) {
                refreshAuthState()
                showLoginDialog()
            }
        } else {
            status.text = "Не удалось загрузить плейлисты"
        }
        return
    }

    renderAddToPlaylistSheetPlaylists(
        listBox = listBox,
        status = status,
        metricsHost = this,
        trackId = trackId,
        closingSheet = closingSheet,
        dialog = dialog,
        sheet = sheet,
        playlists = result.items
    )
}
