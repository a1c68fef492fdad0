/*
 * Fetches the genres, saves them on the activity and opens the upload genre dialog with the
 * caller's shared references, or shows an error message.
 */
package ru.ralmeno.app

import android.widget.Button
import android.widget.EditText
import android.widget.TextView

class LoadGenresForUploadDialog(
    private val activity: MainActivity,
    private val selectedUploadGenre: kotlin.jvm.internal.Ref.ObjectRef<String?>,
    private val genreLabel: TextView,
    private val trackTitle: EditText,
    private val submit: kotlin.jvm.internal.Ref.ObjectRef<Button?>
) {
    suspend fun perform() {
        val result = ApiClient.loadGenres()
        // An ok response with no genres is treated as a failure, so the dialog never opens with an
        // empty list.
        if (result.ok && result.genres.isNotEmpty()) {
            activity.availableGenres = result.genres
            activity.openUploadGenreDialog(selectedUploadGenre, genreLabel, trackTitle, submit)
        } else {
            activity.showUiMessage("Не удалось загрузить жанры")
        }
    }
}
