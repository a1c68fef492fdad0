/*
 * Holds an edit form's views, its current selections in shared Ref cells and its initial values,
 * and on each call passes them with the received value to MainActivity.onEditTrackArtistPicked,
 * returning its result. Because the Ref cells are shared by reference, any change the handler
 * makes to them is seen by every other holder of the same cells.
 */
package ru.ralmeno.app

import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

class EditTrackArtistPickHandler(
    val selectedEditArtist: Ref.ObjectRef<*>,
    val artistLabel: TextView,
    val activity: MainActivity,
    val trackTitle: EditText,
    val coauthorInput: EditText,
    val selectedEditGenre: Ref.ObjectRef<*>,
    val initialEditTitle: String,
    val initialEditGenre: String,
    val baselineEditArtistProfileId: Ref.LongRef,
    val initialEditCoauthor: String,
    val selectedEditIsPublic: Ref.BooleanRef,
    val initialEditIsPublic: Boolean,
    val validationLabel: TextView,
    val submit: Ref.ObjectRef<*>,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        // The value is cast to a non-null ApiClient.UploadArtist, so a null or any other type
        // makes the call fail with an exception before the handler runs.
        return MainActivity.onEditTrackArtistPicked(
            selectedEditArtist, artistLabel, activity, trackTitle, coauthorInput, selectedEditGenre,
            initialEditTitle, initialEditGenre, baselineEditArtistProfileId, initialEditCoauthor,
            selectedEditIsPublic, initialEditIsPublic, validationLabel, submit, value as ApiClient.UploadArtist,
        )
    }
}
