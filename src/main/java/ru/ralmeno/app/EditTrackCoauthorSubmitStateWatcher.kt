/*
 * Re-runs the track edit form's submit check on every change to the coauthor field, passing all
 * thirteen constructor values unchanged to updateEditMyTrackSubmitState. The label and submit
 * button are updated by that shared function, not here. Because submit is a mutable Ref holding a
 * nullable Button, each check sees whatever button is stored in it at the moment the text changes.
 */
package ru.ralmeno.app

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import kotlin.jvm.internal.Ref

/**
 * Same submit-state check as EditTrackTitleSubmitStateWatcher, for a second field. Shared Refs mean later
 * genre, artist or visibility selections count, while the initial title, genre, coauthor and
 * visibility stay fixed as the comparison baseline.
 */
internal class EditTrackCoauthorSubmitStateWatcher(
    private val trackTitle: EditText,
    private val coauthorInput: EditText,
    private val selectedEditGenre: Ref.ObjectRef<String>,
    private val initialEditTitle: String,
    private val initialEditGenre: String,
    private val selectedEditArtist: Ref.ObjectRef<ApiClient.UploadArtist?>,
    private val baselineEditArtistProfileId: Ref.LongRef,
    private val initialEditCoauthor: String,
    private val selectedEditIsPublic: Ref.BooleanRef,
    private val initialEditIsPublic: Boolean,
    private val activity: MainActivity,
    private val validationLabel: TextView,
    private val submit: Ref.ObjectRef<Button?>
) : TextWatcher {
    /**
     * Nothing happens before the change, so each edit triggers the check once, from onTextChanged.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // The new text is not taken from s; the check reads both EditText fields directly, so
        // title and coauthor are always compared together.
        updateEditMyTrackSubmitState(
            trackTitle = trackTitle,
            coauthorInput = coauthorInput,
            selectedEditGenre = selectedEditGenre,
            initialEditTitle = initialEditTitle,
            initialEditGenre = initialEditGenre,
            selectedEditArtist = selectedEditArtist,
            baselineEditArtistProfileId = baselineEditArtistProfileId,
            initialEditCoauthor = initialEditCoauthor,
            selectedEditIsPublic = selectedEditIsPublic,
            initialEditIsPublic = initialEditIsPublic,
            activity = activity,
            validationLabel = validationLabel,
            submit = submit
        )
    }

    /**
     * The check has already run in onTextChanged, so there is nothing left to do after the change.
     */
    override fun afterTextChanged(s: Editable?) = Unit
}
