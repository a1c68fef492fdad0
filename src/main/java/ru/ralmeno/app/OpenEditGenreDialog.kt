/*
 * Loads the genre list before the genre picker opens. On a successful, non-empty result it stores
 * the genres on MainActivity and forwards the edit-form state to the activity's own
 * openEditGenreDialog; otherwise it shows an error message and opens nothing.
 */
package ru.ralmeno.app

import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import kotlin.jvm.internal.Ref

internal suspend fun openEditGenreDialog(
    activity: MainActivity,
    selectedEditGenre: Ref.ObjectRef<String>,
    genreLabel: TextView,
    trackTitle: EditText,
    coauthorInput: EditText,
    initialEditTitle: String,
    initialEditGenre: String,
    selectedEditArtist: Ref.ObjectRef<ApiClient.UploadArtist?>,
    baselineEditArtistProfileId: Ref.LongRef,
    initialEditCoauthor: String,
    selectedEditIsPublic: Ref.BooleanRef,
    initialEditIsPublic: Boolean,
    validationLabel: TextView,
    submit: Ref.ObjectRef<Button?>
) {
    val result = ApiClient.loadGenres()
    if (result.ok && result.genres.isNotEmpty()) {
        // The fresh list replaces availableGenres before the dialog call, and a failed or empty
        // response leaves the previous value in place.
        activity.availableGenres = result.genres
        // All arguments pass through unchanged, including the refs that hold the selected genre,
        // artist and visibility.
        activity.openEditGenreDialog(selectedEditGenre, genreLabel, trackTitle, coauthorInput, initialEditTitle, initialEditGenre, selectedEditArtist, baselineEditArtistProfileId, initialEditCoauthor, selectedEditIsPublic, initialEditIsPublic, validationLabel, submit)
    } else activity.showUiMessage("Не удалось загрузить жанры")
}
