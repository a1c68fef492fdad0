/*
 * Fetches a track's lyrics and fills an already open lyrics dialog with its title, an optional
 * artist line, the lyrics body, the copy button state and the rights text. After the suspending
 * request it first checks that the activity and the dialog are still alive, and only then touches
 * any view. The shared ref rawLyricsToCopy holds the text the copy button should copy, and it is
 * set to null whenever the button is disabled and dimmed.
 */
package ru.ralmeno.app

import android.app.Dialog
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import kotlin.jvm.internal.Ref

suspend fun loadAndShowTrackLyrics(
    trackId: Long,
    activity: MainActivity,
    dialog: Dialog,
    artist: TextView,
    lyrics: TextView,
    rawLyricsToCopy: Ref.ObjectRef<String?>,
    copyBtn: ImageView,
    title: TextView,
    isContestTrack: Boolean,
    rights: TextView
) {
    val result = ApiClient.loadTrackLyrics(trackId)

    // The request may finish after the activity was destroyed or the dialog was closed, so nothing
    // is updated in either case.
    if (activity.isFinishing || activity.isDestroyed) return
    if (!dialog.isShowing) return

    if (!result.ok) {
        artist.text = ""
        artist.visibility = View.GONE
        lyrics.text = "Не удалось загрузить текст песни."
        rawLyricsToCopy.element = null
        copyBtn.isEnabled = false
        copyBtn.animate().alpha(0.35f).setDuration(150).start()
        return
    }

    title.text = result.title.ifBlank { "Текст песни" }

    // The artist line and the rights block use the same gate: the track is not a contest track and
    // the server allows showing rights.
    val showArtistHere = !isContestTrack &&
        result.showRights &&
        result.artist.trim().isNotBlank()

    if (showArtistHere) {
        artist.text = result.artist
        artist.visibility = View.VISIBLE
    } else {
        artist.text = ""
        artist.visibility = View.GONE
    }

    // takeIf gives null when hasLyrics is false or the trimmed text is blank; for example "  \n"
    // becomes "" and leads to the placeholder branch.
    val cleanLyrics = result.lyrics.trim().takeIf {
        result.hasLyrics && it.isNotBlank()
    }

    if (cleanLyrics != null) {
        lyrics.text = cleanLyrics
        rawLyricsToCopy.element = cleanLyrics
        copyBtn.isEnabled = true
        copyBtn.animate().alpha(1f).setDuration(150).start()
    } else {
        lyrics.text = "Текст песни пока не добавлен."
        rawLyricsToCopy.element = null
        copyBtn.isEnabled = false
        copyBtn.animate().alpha(0.35f).setDuration(150).start()
    }

    if (!isContestTrack && result.showRights) {
        val rightsLines = listOf(
            result.rightsNotice,
            result.rightsOwner.takeIf { it.isNotBlank() }?.let { "Автор / правообладатель: $it" }.orEmpty()
        )
            .filter { it.isNotBlank() }
            .joinToString("\n")

        rights.text = rightsLines
        // Both rights lines can be blank, giving an empty string, and then the block is hidden.
        rights.visibility = if (rights.text.trim().isNotBlank()) View.VISIBLE else View.GONE
    } else {
        rights.text = ""
        rights.visibility = View.GONE
    }
}
