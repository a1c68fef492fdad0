package ru.ralmeno.app

import android.graphics.Color
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

private val FORM_PROBLEM_COLOR = Color.rgb(255, 146, 112)
private val FORM_READY_COLOR = Color.rgb(126, 220, 154)

/** A disabled submit is dimmed as well, so the state shows before a tap is tried. */
private fun Button.setSubmitReady(ready: Boolean) {
    isEnabled = ready
    alpha = if (ready) 1f else 0.5f
}

/**
 * The upload sheet can publish once the title is filled and a genre is chosen. The sheet's
 * validation label, when the activity holds one, names what is still missing.
 */
fun updateUploadSubmitState(
    trackTitle: EditText,
    selectedUploadGenre: Ref.ObjectRef<String?>,
    activity: MainActivity,
    submit: Ref.ObjectRef<Button?>
) {
    val title = trackTitle.text?.toString()?.trim().orEmpty()
    val genre = selectedUploadGenre.element?.trim().orEmpty()
    val problem = when {
        title.isEmpty() -> "Укажите название трека"
        genre.isEmpty() -> "Выберите жанр"
        else -> null
    }
    submit.element?.setSubmitReady(problem == null)
    activity.pendingUploadValidationLabel?.let { label ->
        label.text = problem.orEmpty()
        label.setTextColor(FORM_PROBLEM_COLOR)
    }
}

/** Shows the picked artist in the sheet's dropdown label; the primary profile is marked. */
fun setUploadArtist(
    selectedUploadArtist: Ref.ObjectRef<ApiClient.UploadArtist?>,
    artistLabel: TextView,
    activity: MainActivity,
    artist: ApiClient.UploadArtist
) {
    selectedUploadArtist.element = artist
    val name = if (artist.isPrimary) {
        activity.getString(R.string.artist_primary_format, artist.displayName)
    } else {
        artist.displayName
    }
    artistLabel.text = activity.getString(R.string.artist_dropdown_format, name)
}

/**
 * The edit sheet can save when the title and genre are filled and something differs from what the
 * sheet opened with: title, genre, artist, co-author, visibility or a newly picked cover.
 */
fun updateEditMyTrackSubmitState(
    trackTitle: EditText,
    coauthorInput: EditText,
    selectedEditGenre: Ref.ObjectRef<String>,
    initialEditTitle: String,
    initialEditGenre: String,
    selectedEditArtist: Ref.ObjectRef<ApiClient.UploadArtist?>,
    baselineEditArtistProfileId: Ref.LongRef,
    initialEditCoauthor: String,
    selectedEditIsPublic: Ref.BooleanRef,
    initialEditIsPublic: Boolean,
    activity: MainActivity,
    validationLabel: TextView,
    submit: Ref.ObjectRef<Button?>
) {
    val title = trackTitle.text?.toString()?.trim().orEmpty()
    val genre = selectedEditGenre.element?.trim().orEmpty()
    val coauthor = coauthorInput.text?.toString()?.trim().orEmpty()
    // Before the artists are loaded nothing is selected, which is no change of artist.
    val artistId = selectedEditArtist.element?.artistProfileId ?: baselineEditArtistProfileId.element
    val changed = title != initialEditTitle.trim() ||
        genre != initialEditGenre.trim() ||
        artistId != baselineEditArtistProfileId.element ||
        coauthor != initialEditCoauthor.trim() ||
        selectedEditIsPublic.element != initialEditIsPublic ||
        activity.pendingEditCoverUri != null
    val problem = when {
        title.isEmpty() -> "Укажите название трека"
        genre.isEmpty() -> "Выберите жанр"
        else -> null
    }
    submit.element?.setSubmitReady(problem == null && changed)
    validationLabel.text = problem ?: if (changed) "Есть несохранённые изменения" else "Изменений нет"
    validationLabel.setTextColor(if (problem != null) FORM_PROBLEM_COLOR else if (changed) FORM_READY_COLOR else activity.textMuted)
}

/**
 * The extra-artist editor saves a non-blank name (the same rule saveArtistProfileRequest checks);
 * an existing profile only when the name or the avatar changed.
 */
internal fun updateState(
    nameInput: EditText,
    artist: ApiClient.ArtistProfile?,
    selectedAvatarUri: Ref.ObjectRef<Uri?>,
    save: Button,
    status: TextView
) {
    val name = nameInput.text?.toString()?.trim().orEmpty()
    val changed = artist == null || name != artist.displayName || selectedAvatarUri.element != null
    val problem = if (name.isEmpty()) artistErrorMessage("bad_name") else null
    save.setSubmitReady(problem == null && changed)
    status.text = problem ?: ""
    status.setTextColor(FORM_PROBLEM_COLOR)
}

/** Server error codes of artist_profiles.php as the editor's status line. */
fun artistErrorMessage(error: String): String = when (error) {
    "bad_name" -> "Введите имя артиста"
    "auth_required" -> "Нужно войти заново"
    "network_error" -> "Нет соединения. Попробуйте ещё раз"
    else -> "Не удалось сохранить артиста"
}
