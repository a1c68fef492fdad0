/*
 * Sends the edited track fields to ApiClient.editMyTrack and applies the result to the edit dialog
 * and to MainActivity state. On success it swaps the returned track into both profile track lists,
 * clears the pending cover fields, closes the dialog and may redraw the profile page. On failure
 * it hands the form back through setEditSavingState, restores the submit button, recomputes the
 * submit state and shows a message picked from the error code.
 */
package ru.ralmeno.app

import android.app.Dialog
import android.graphics.Color
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView

import kotlin.jvm.internal.Ref

internal suspend fun editMyTrackSave(
    activity: MainActivity,
    track: Track,
    cleanTitle: String,
    cleanGenre: String,
    selectedEditArtist: Ref.ObjectRef<ApiClient.UploadArtist?>,
    coauthorInput: EditText,
    selectedEditIsPublic: Ref.BooleanRef,
    validationLabel: TextView,
    dialog: Dialog,
    submitButton: Button,
    saveProgress: ProgressBar,
    saveStatusLabel: TextView,
    trackTitle: EditText,
    genreLabel: TextView,
    artistLabel: TextView,
    visibilityRow: LinearLayout,
    visibilitySwitch: Switch,
    coverFrame: FrameLayout,
    cancel: Ref.ObjectRef<Button?>,
    selectedEditGenre: Ref.ObjectRef<String>,
    initialEditTitle: String,
    initialEditGenre: String,
    baselineEditArtistProfileId: Ref.LongRef,
    initialEditCoauthor: String,
    initialEditIsPublic: Boolean,
    submit: Ref.ObjectRef<Button?>
) {
    // The artist sent is the selected one, or the baseline profile id when none is selected; the
    // coauthor text is trimmed, and null text becomes an empty string.
    val result = ApiClient.editMyTrack(
        activity,
        track.id,
        cleanTitle,
        cleanGenre,
        selectedEditArtist.element?.artistProfileId ?: baselineEditArtistProfileId.element,
        coauthorInput.text?.toString()?.trim() ?: "",
        selectedEditIsPublic.element,
        activity.pendingEditCoverUri,
    )
    if (result.ok) {
        PageMemoryCache.clear()
        val updated = result.track
        if (updated != null) {
            // Replacement matches by id, so list order and length are kept; if the response
            // carries no track, both lists stay unchanged.
            activity.profileTracks = activity.profileTracks.map { item -> if (item.id == updated.id) updated else item }
            activity.profileAllTracks = activity.profileAllTracks.map { item -> if (item.id == updated.id) updated else item }
        }
        validationLabel.text = "Изменения сохранены"
        validationLabel.setTextColor(Color.rgb(126, 220, 154))
        activity.showUiMessage("Трек сохранён")
        // The pending cover fields are cleared only after a successful save, so a failed save
        // keeps the chosen cover for another try.
        activity.pendingEditCoverUri = null
        activity.pendingEditCoverPreview = null
        activity.pendingEditCoverHint = null
        activity.pendingEditReadyUpdater = null
        dialog.dismiss()
        val currentUser = activity.profileUser
        // The redraw runs only when the profile section is active, profileUser is non-null and no
        // profile album is open.
        if (activity.activeSection == "profile" && currentUser != null && activity.activeProfileAlbum == null) activity.renderMyPage(currentUser, activity.profileAlbums)
    } else {
        // Failure path: the same form views are passed to setEditSavingState with false, then the
        // button's enabled state and label are set again by hand.
        activity.setEditSavingState(
            saveProgress,
            saveStatusLabel,
            trackTitle,
            genreLabel,
            artistLabel,
            coauthorInput,
            visibilityRow,
            visibilitySwitch,
            coverFrame,
            cancel,
            false,
        )
        submitButton.isEnabled = true
        submitButton.text = "Сохранить"
        // This runs after the button is re-enabled, so the submit state is settled last from the
        // current inputs against the initial values.
        updateEditMyTrackSubmitState(trackTitle, coauthorInput, selectedEditGenre, initialEditTitle, initialEditGenre, selectedEditArtist, baselineEditArtistProfileId, initialEditCoauthor, selectedEditIsPublic, initialEditIsPublic, activity, validationLabel, submit)
        // A null error or any code not listed here gets the generic save-failed message.
        activity.showUiMessage(
            when (result.error) {
                "auth_required" -> "Нужно войти заново"
                "forbidden" -> "Можно редактировать только свои треки"
                "track_not_found" -> "Трек не найден"
                "bad_cover_type" -> "Обложка: JPG, PNG или WEBP"
                "bad_genre" -> "Выбери жанр из списка GRIND MEDIA"
                else -> "Не удалось сохранить трек"
            }
        )
    }
}
