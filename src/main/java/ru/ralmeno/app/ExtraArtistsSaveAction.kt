/*
 * Saves an artist profile: a null artist means create, otherwise the existing profile id is
 * updated, using whatever avatar URI the shared ref holds now. After the suspended call it returns
 * early if the activity is closing or the editor is closed. On success the editor closes and the
 * returned list goes to onSaved before onChanged fires; on failure the editor stays open with an
 * error.
 */
package ru.ralmeno.app

import android.app.Dialog
import android.graphics.Color
import android.net.Uri
import android.widget.Button
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal suspend fun saveArtistProfile(
    artist: ApiClient.ArtistProfile?,
    activity: MainActivity,
    clean: String,
    selectedAvatarUri: Ref.ObjectRef<Uri?>,
    editor: Dialog,
    save: Button,
    onSaved: (List<ApiClient.ArtistProfile>) -> Unit,
    onChanged: () -> Unit,
    status: TextView
) {
    val result = if (artist == null) {
        ApiClient.createArtistProfile(activity, clean, selectedAvatarUri.element)
    } else {
        ApiClient.updateArtistProfile(activity, artist.artistProfileId, clean, selectedAvatarUri.element)
    }
    if (activity.isFinishing || activity.isDestroyed || !editor.isShowing) return
    // The label is restored on both outcomes, before the branch.
    save.text = "Сохранить"
    if (result.ok) {
        editor.dismiss()
        onSaved(result.artists)
        onChanged()
    } else {
        status.text = artistErrorMessage(result.error)
        status.setTextColor(Color.rgb(255, 146, 112))
        // Re-enabling lets the user retry without reopening the editor.
        save.isEnabled = true
    }
}
