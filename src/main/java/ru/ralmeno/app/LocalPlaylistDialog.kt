package ru.ralmeno.app

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The local playlists (kept by LocalMusicPreferences): pick one to filter the track list by it,
 * create, rename or delete them. [onChanged] follows every change, so the screen can drop a filter
 * whose playlist was deleted.
 */
object LocalPlaylistDialog {

    fun showPlaylistsManager(
        activity: Activity,
        activePlaylistId: String?,
        onSelect: (LocalPlaylist) -> Unit,
        onChanged: () -> Unit
    ) {
        val card = LocalMusicUiComponents.dialogCard(activity, "Плейлисты", "Выберите плейлист, чтобы слушать только его")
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
                listBox.addView(playlistRow(activity, playlist, playlist.id == activePlaylistId, onOpen = {
                    dialog.dismiss()
                    onSelect(playlist)
                }, onMenu = {
                    showPlaylistMenu(activity, playlist) {
                        render()
                        onChanged()
                    }
                }))
            }
            listBox.addView(LocalMusicUiComponents.actionRow(activity, "+ Новый плейлист") {
                showNameDialog(activity, "Новый плейлист", "") { name ->
                    LocalMusicPreferences.createPlaylist(activity, name)
                    render()
                    onChanged()
                }
            })
        }

        render()
        card.addView(LocalMusicUiComponents.actionRow(activity, "Закрыть") { dialog.dismiss() }.apply {
            gravity = Gravity.CENTER
        })
        dialog = LocalMusicUiComponents.showCard(activity, card)
    }

    private fun playlistRow(
        activity: Activity,
        playlist: LocalPlaylist,
        active: Boolean,
        onOpen: () -> Unit,
        onMenu: () -> Unit
    ): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(activity.dpInt(12), 0, activity.dpInt(4), 0)
        background = roundedDrawable(
            if (active) Color.rgb(38, 30, 56) else Color.argb(24, 255, 255, 255),
            activity.dpInt(6),
            if (active) Color.argb(120, 216, 180, 254) else Color.argb(20, 255, 255, 255),
            1
        )
        layoutParams = LinearLayout.LayoutParams(-1, activity.dpInt(52)).apply { bottomMargin = activity.dpInt(8) }
        addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(activity).apply {
                text = playlist.name
                textSize = 14f
                typeface = Typeface.DEFAULT_BOLD
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setTextColor(if (active) Color.rgb(216, 180, 254) else Color.rgb(232, 235, 242))
            })
            addView(TextView(activity).apply {
                text = playlist.trackCountWord
                textSize = 11.5f
                setTextColor(Color.rgb(145, 153, 167))
            })
        }, LinearLayout.LayoutParams(0, -2, 1f))
        addView(TextView(activity).apply {
            text = "⋮"
            textSize = 18f
            gravity = Gravity.CENTER
            setTextColor(Color.rgb(214, 218, 228))
            contentDescription = "Действия с плейлистом"
            setSafeClickListener { onMenu() }
        }, LinearLayout.LayoutParams(activity.dpInt(40), -1))
        applyPressScaleTo(this)
        setSafeClickListener { onOpen() }
    }

    private fun showPlaylistMenu(activity: Activity, playlist: LocalPlaylist, onChanged: () -> Unit) {
        val card = LocalMusicUiComponents.dialogCard(activity, playlist.name, playlist.trackCountWord)
        lateinit var dialog: Dialog
        card.addView(LocalMusicUiComponents.actionRow(activity, "Переименовать") {
            dialog.dismiss()
            showNameDialog(activity, "Переименовать плейлист", playlist.name) { name ->
                LocalMusicPreferences.renamePlaylist(activity, playlist.id, name)
                onChanged()
            }
        })
        card.addView(LocalMusicUiComponents.actionRow(activity, "Удалить плейлист", danger = true) {
            dialog.dismiss()
            // Only the list goes; the tracks stay in the folder.
            LocalMusicPreferences.deletePlaylist(activity, playlist.id)
            onChanged()
        })
        card.addView(LocalMusicUiComponents.actionRow(activity, "Отмена") { dialog.dismiss() }.apply { gravity = Gravity.CENTER })
        dialog = LocalMusicUiComponents.showCard(activity, card)
    }

    /** A blank name is not submitted; the stored name is trimmed and capped by the preferences. */
    internal fun showNameDialog(activity: Activity, title: String, initial: String, onSubmit: (String) -> Unit) {
        val card = LocalMusicUiComponents.dialogCard(activity, title)
        val input = LocalMusicUiComponents.textInput(activity, "Название плейлиста", initial)
        card.addView(input)
        lateinit var dialog: Dialog
        card.addView(LocalMusicUiComponents.buttonRow(activity, "Отмена", "Сохранить", onCancel = { dialog.dismiss() }) {
            val name = input.text?.toString()?.trim().orEmpty()
            if (name.isNotEmpty()) {
                dialog.dismiss()
                onSubmit(name)
            }
        })
        dialog = LocalMusicUiComponents.showCard(activity, card)
    }
}
