/*
 * Uploads the chosen MP3 with its title, genre, artist, visibility, coauthor, lyrics and pending
 * cover, and forwards progress to the overlay. On success it clears cached pages and pending
 * upload state, closes the dialog and opens the user's page. On failure it restores the submit
 * button and shows a message chosen from the error code.
 */
package ru.ralmeno.app

import android.app.Dialog
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import kotlin.jvm.internal.Ref

suspend fun uploadTrackAndReport(
    activity: MainActivity,
    cleanTitle: String,
    cleanGenre: String,
    selectedUploadArtist: Ref.ObjectRef<ApiClient.UploadArtist?>,
    selectedUploadIsPublic: Ref.BooleanRef,
    coauthorInput: EditText,
    cleanLyrics: String,
    mp3: Uri,
    progressOverlay: TrackUploadProgressDialog,
    dialog: Dialog,
    submitButton: Button,
    trackTitle: EditText,
    selectedUploadGenre: Ref.ObjectRef<String?>,
    submit: Ref.ObjectRef<Button?>
) {
    val result = ApiClient.uploadTrack(
        context = activity,
        title = cleanTitle,
        genre = cleanGenre,
        artistProfileId = selectedUploadArtist.element?.artistProfileId ?: 0L,
        isPublic = selectedUploadIsPublic.element,
        coauthorName = coauthorInput.text?.toString()?.trim().orEmpty(),
        lyrics = cleanLyrics,
        trackUri = mp3,
        coverUri = activity.pendingUploadCoverUri,
        onProgress = { percent, writtenBytes, totalBytes ->
            progressOverlay.updateProgress(percent, writtenBytes, totalBytes)
        }
    )

    // The overlay is dismissed before branching, so it closes whether the upload succeeded or
    // failed.
    progressOverlay.dismissSafe()

    if (result.ok) {
        // Cached pages are dropped so that the page opened below is loaded again and can show the
        // new track.
        PageMemoryCache.clear()
        activity.showUiMessage("Трек опубликован")
        // These activity fields are cleared before the dialog is dismissed.
        activity.pendingUploadReadyUpdater = null
        activity.pendingUploadCoverPreview = null
        activity.pendingUploadCoverHint = null
        activity.pendingUploadValidationLabel = null
        dialog.dismiss()
        activity.openMyPage()
    } else {
        submitButton.isEnabled = true
        submitButton.text = "Опубликовать"
        // After the button is re-enabled, the normal title and genre check runs again, so invalid
        // input can still disable it.
        updateUploadSubmitState(trackTitle, selectedUploadGenre, activity, submit)

        // Error codes that are unknown or null get the generic failure message.
        val message = when (result.error) {
            "auth_required" -> "Нужно войти заново"
            "upload_forbidden" -> "Загрузка треков для аккаунта недоступна"
            "bad_track_size" -> "MP3 слишком большой или пустой"
            "bad_track_type" -> "Нужен MP3 файл"
            "bad_cover_type" -> "Обложка: JPG, PNG или WEBP"
            "bad_genre" -> "Выбери жанр из списка GRIND MEDIA"
            else -> "Не удалось загрузить трек"
        }
        activity.showUiMessage(message)
    }
}
