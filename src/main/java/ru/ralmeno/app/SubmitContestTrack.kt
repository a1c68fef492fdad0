/*
 * Uploads a contest track with its title, lyrics, MP3 and cover, and feeds upload progress into
 * the overlay. Success clears the page cache, names the contest by the current site mode, closes
 * the dialog and opens the contest page. Failure restores the submit button, reruns the
 * submit-state check and shows a message mapped from the error code. Errors about the contest's
 * state or an existing entry also close the dialog.
 */
package ru.ralmeno.app

import android.app.Dialog
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal suspend fun submitContestTrack(
    activity: MainActivity,
    title: String,
    lyrics: String,
    mp3: Uri,
    cover: Uri,
    progressOverlay: TrackUploadProgressDialog,
    dialog: Dialog,
    submitButton: Button,
    titleInput: EditText,
    contestLyrics: Ref.ObjectRef<String>,
    submit: Ref.ObjectRef<Button?>,
    validationLabel: TextView
) {
    // The fourth parameter of uploadContestTrack is left at its default value.
    val result = ApiClient.uploadContestTrack(activity, title, lyrics, trackUri = mp3, coverUri = cover) { percent, sent, total ->
        progressOverlay.updateProgress(percent, sent, total)
    }
    // Dismissed before either branch runs, so the overlay is gone whether the upload succeeded or
    // failed.
    progressOverlay.dismissSafe()
    if (result.ok) {
        PageMemoryCache.clear()
        // DREAM mode names its events section, and every other mode gets the default contest name.
        val brandContest = if (SiteModeManager.currentMode == SiteMode.DREAM) "Ивенты DREAM" else "Мясорубку"
        activity.showUiMessage("Трек загружен в " + brandContest)
        dialog.dismiss()
        activity.openContestPage()
    } else {
        submitButton.isEnabled = true
        submitButton.text = "Загрузить"
        MainActivity.updateSubmitState(titleInput, contestLyrics, activity, submit, validationLabel)
        val msg = when (result.error) {
            "contest_voting_enabled" -> "Приём треков завершён: сейчас идёт голосование"
            "no_active_contest" -> "Активный конкурс не найден"
            "contest_finished" -> "Конкурс уже завершён"
            "already_submitted" -> "У тебя уже есть трек в текущем конкурсе"
            "bad_title" -> "Проверь название трека (1–140 символов)"
            "track_required" -> "Выбери MP3 файл"
            "lyrics_required" -> "Добавь текст песни (обязательно)"
            "lyrics_too_short" -> "Текст песни слишком короткий (от 10 символов)"
            "lyrics_too_long" -> "Текст песни слишком длинный (до 20 000 символов)"
            "bad_track_type" -> "Нужен MP3 файл"
            "bad_track_size" -> "MP3 слишком большой или пустой"
            "cover_required" -> "Выбери обложку"
            "bad_cover_type" -> "Обложка: JPG, PNG или WEBP"
            "bad_cover_size" -> "Обложка слишком большая (до 5 МБ)"
            "auth_required" -> "Нужно войти заново"
            else -> "Не удалось загрузить трек в конкурс"
        }
        activity.showUiMessage(msg)
        // These three codes describe the contest or the user's existing entry rather than the
        // form's input, so the dialog is closed and the contest page opened instead of leaving the
        // form up for a retry.
        if (result.error in setOf("contest_voting_enabled", "contest_finished", "already_submitted")) {
            dialog.dismiss()
            activity.openContestPage()
        }
    }
}
