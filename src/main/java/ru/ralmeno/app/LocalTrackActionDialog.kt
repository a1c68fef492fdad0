package ru.ralmeno.app

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.provider.DocumentsContract
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * The «⋮» menu of a local track: favourite, own title and artist, local playlists, ringtone,
 * share, and deleting the file itself. Every change is reported through the callbacks with the
 * updated track, so the screen patches its list and scan cache.
 */
object LocalTrackActionDialog {

    fun show(
        activity: Activity,
        track: LocalTrack,
        onTrackUpdated: (LocalTrack) -> Unit,
        onFavoriteChanged: (LocalTrack) -> Unit,
        onPlaylistsChanged: () -> Unit,
        onTrackDeleted: (LocalTrack) -> Unit
    ) {
        val card = LocalMusicUiComponents.dialogCard(
            activity,
            track.title.ifBlank { "Локальный трек" },
            listOf(track.displayArtist, track.formattedDuration, track.audioQualityBadge)
                .filter { it.isNotBlank() }
                .joinToString(" · ")
        )
        lateinit var dialog: Dialog
        fun row(label: String, danger: Boolean = false, action: () -> Unit) {
            card.addView(LocalMusicUiComponents.actionRow(activity, label, danger) {
                dialog.dismiss()
                action()
            })
        }

        row(if (track.isFavorite) "★ Убрать из избранного" else "☆ В избранное") {
            val nowFavorite = LocalMusicPreferences.toggleFavorite(activity, track.uri)
            onFavoriteChanged(track.copy(isFavorite = nowFavorite))
        }
        row("Изменить название и исполнителя") { showEditMetadata(activity, track, onTrackUpdated) }
        row("Добавить в плейлист") { showPlaylists(activity, track, onPlaylistsChanged) }
        row("Поставить на звонок") { LocalTrackRingtoneHelper.setAsRingtone(activity, track) }
        row("Поделиться") { share(activity, track) }
        row("Удалить файл", danger = true) { confirmDelete(activity, track, onTrackDeleted) }
        card.addView(LocalMusicUiComponents.actionRow(activity, "Отмена") { dialog.dismiss() }.apply { gravity = Gravity.CENTER })
        dialog = LocalMusicUiComponents.showCard(activity, card)
    }

    /**
     * Saved as the user's own metadata, which wins over the file's tags on every scan. A field
     * left blank removes the override; the list keeps what it showed until the next scan reads
     * the tag again.
     */
    private fun showEditMetadata(activity: Activity, track: LocalTrack, onTrackUpdated: (LocalTrack) -> Unit) {
        val card = LocalMusicUiComponents.dialogCard(activity, "Название и исполнитель")
        val titleInput = LocalMusicUiComponents.textInput(activity, "Название", track.title)
        val artistInput = LocalMusicUiComponents.textInput(activity, "Исполнитель", track.artist)
        card.addView(titleInput)
        card.addView(artistInput)
        lateinit var dialog: Dialog
        card.addView(LocalMusicUiComponents.buttonRow(activity, "Отмена", "Сохранить", onCancel = { dialog.dismiss() }) {
            val title = titleInput.text?.toString()?.trim().orEmpty()
            val artist = artistInput.text?.toString()?.trim().orEmpty()
            LocalMusicPreferences.saveCustomMetadata(activity, track.uri.toString(), title, artist)
            dialog.dismiss()
            onTrackUpdated(
                track.copy(
                    title = title.take(120).ifBlank { track.title },
                    artist = artist.take(120).ifBlank { track.artist }
                )
            )
        })
        dialog = LocalMusicUiComponents.showCard(activity, card)
    }

    /** Each row toggles the track in that playlist and stays open, so several can be ticked. */
    private fun showPlaylists(activity: Activity, track: LocalTrack, onPlaylistsChanged: () -> Unit) {
        val uriString = track.uri.toString()
        val card = LocalMusicUiComponents.dialogCard(activity, "Добавить в плейлист", track.title)
        val listBox = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        card.addView(listBox, LinearLayout.LayoutParams(-1, -2))
        lateinit var dialog: Dialog

        fun render() {
            listBox.removeAllViews()
            val playlists = LocalMusicPreferences.getPlaylists(activity)
            if (playlists.isEmpty()) {
                listBox.addView(TextView(activity).apply {
                    text = "Плейлистов пока нет"
                    textSize = 13f
                    gravity = Gravity.CENTER
                    setTextColor(Color.rgb(145, 153, 167))
                    setPadding(0, activity.dpInt(6), 0, activity.dpInt(14))
                })
            }
            playlists.forEach { playlist ->
                val inPlaylist = uriString in playlist.trackUris
                listBox.addView(LocalMusicUiComponents.actionRow(activity, (if (inPlaylist) "✓ " else "+ ") + playlist.name) {
                    LocalMusicPreferences.toggleTrackInPlaylist(activity, playlist.id, uriString)
                    render()
                    onPlaylistsChanged()
                }.apply { if (inPlaylist) setTextColor(Color.rgb(216, 180, 254)) })
            }
            listBox.addView(LocalMusicUiComponents.actionRow(activity, "Новый плейлист с этим треком") {
                LocalPlaylistDialog.showNameDialog(activity, "Новый плейлист", "") { name ->
                    val playlist = LocalMusicPreferences.createPlaylist(activity, name)
                    LocalMusicPreferences.addTrackToPlaylist(activity, playlist.id, uriString)
                    render()
                    onPlaylistsChanged()
                }
            })
        }

        render()
        card.addView(LocalMusicUiComponents.actionRow(activity, "Готово") { dialog.dismiss() }.apply { gravity = Gravity.CENTER })
        dialog = LocalMusicUiComponents.showCard(activity, card)
    }

    private fun share(activity: Activity, track: LocalTrack) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = track.mimeType.ifBlank { "audio/*" }
            putExtra(Intent.EXTRA_STREAM, track.uri)
            putExtra(Intent.EXTRA_TITLE, track.title)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        runCatching { activity.startActivity(Intent.createChooser(send, "Поделиться треком")) }
            .onFailure { Toast.makeText(activity, "Нечем поделиться треком", Toast.LENGTH_SHORT).show() }
    }

    /**
     * Deletes the file from the device through the folder's document provider, then forgets its
     * favourite flag and playlist entries so nothing points at a missing file.
     */
    private fun confirmDelete(activity: Activity, track: LocalTrack, onTrackDeleted: (LocalTrack) -> Unit) {
        val card = LocalMusicUiComponents.dialogCard(activity, "Удалить файл?", track.title)
        card.addView(TextView(activity).apply {
            text = "Файл будет удалён с устройства без возможности восстановления."
            textSize = 12.5f
            setTextColor(Color.rgb(145, 153, 167))
            setPadding(0, 0, 0, activity.dpInt(14))
        })
        lateinit var dialog: Dialog
        card.addView(LocalMusicUiComponents.buttonRow(activity, "Отмена", "Удалить", onCancel = { dialog.dismiss() }) {
            dialog.dismiss()
            val uriString = track.uri.toString()
            val deleted = runCatching { DocumentsContract.deleteDocument(activity.contentResolver, track.uri) }.getOrDefault(false)
            if (deleted) {
                LocalMusicPreferences.setFavorite(activity, uriString, false)
                LocalMusicPreferences.getPlaylists(activity)
                    .filter { uriString in it.trackUris }
                    .forEach { LocalMusicPreferences.removeTrackFromPlaylist(activity, it.id, uriString) }
                Toast.makeText(activity, "Файл удалён", Toast.LENGTH_SHORT).show()
                onTrackDeleted(track)
            } else {
                Toast.makeText(activity, "Не удалось удалить файл", Toast.LENGTH_SHORT).show()
            }
        })
        dialog = LocalMusicUiComponents.showCard(activity, card)
    }
}
