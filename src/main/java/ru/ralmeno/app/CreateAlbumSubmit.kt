/*
 * Creates an album on the server from the dialog's title and visibility flag, the active artist
 * profile and any pending cover. On success it clears the pending cover fields and the page cache,
 * closes the dialog and opens a page. On failure it re-enables the button and shows a message
 * chosen from the error code.
 */
package ru.ralmeno.app

import android.app.Dialog
import android.widget.Button
import kotlin.jvm.internal.Ref

internal suspend fun createAlbumSubmit(
    activity: MainActivity,
    cleanTitle: String,
    selectedPublic: Ref.BooleanRef,
    dialog: Dialog,
    applyButton: Button
) {
    val result = ApiClient.createMyAlbum(
        context = activity,
        title = cleanTitle,
        artistProfileId = activity.activeProfileArtistProfileId,
        isPublic = selectedPublic.element,
        coverUri = activity.pendingAlbumCoverUri
    )
    if (result.ok) {
        activity.showUiMessage("Альбом создан")
        activity.pendingAlbumCoverUri = null
        activity.pendingAlbumCoverPreview = null
        activity.pendingAlbumCoverHint = null
        dialog.dismiss()
        PageMemoryCache.clear()
        // Prefers the profile being viewed, then the signed-in user. For example, with no
        // profileUser and an authUser id of 7 it opens the artist page for 7. A result of 0 means
        // neither is known, so the own page is opened instead.
        val profileUserId = activity.profileUser?.id ?: activity.authUser?.id ?: 0L
        if (profileUserId > 0L) {
            activity.openArtistPage(
                userId = profileUserId,
                artistProfileId = activity.activeProfileArtistProfileId,
                forceReload = false,
                fallbackUser = activity.profileUser ?: activity.authUser
            )
        } else {
            activity.openMyPage()
        }
    } else {
        applyButton.isEnabled = true
        applyButton.text = "Создать"
        activity.showUiMessage(
            when (result.error) {
                "auth_required" -> "Нужно войти заново"
                "bad_title" -> "Название альбома: 1–120 символов"
                "bad_artist" -> "Артист недоступен"
                "bad_cover_type" -> "Обложка: JPG, PNG или WEBP"
                "bad_cover_size" -> "Обложка слишком большая"
                else -> "Не удалось создать альбом"
            }
        )
    }
}
