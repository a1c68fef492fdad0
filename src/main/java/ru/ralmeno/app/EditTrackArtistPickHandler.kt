package ru.ralmeno.app

import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref

class EditTrackArtistPickHandler(
    val firstRef: Ref.ObjectRef<*>,
    val firstTextView: TextView,
    val activity: MainActivity,
    val firstInput: EditText,
    val secondInput: EditText,
    val secondRef: Ref.ObjectRef<*>,
    val firstValue: String,
    val secondValue: String,
    val longRef: Ref.LongRef,
    val thirdValue: String,
    val booleanRef: Ref.BooleanRef,
    val flag: Boolean,
    val secondTextView: TextView,
    val thirdRef: Ref.ObjectRef<*>,
) : (Any?) -> Any? {
    /**
     * Casts the argument to ApiClient.UploadArtist before forwarding. Any other argument type
     * throws ClassCastException. The Ref holders are shared, so their contents are read when this
     * is invoked.
     */
    override fun invoke(value: Any?): Any? {
        return MainActivity.onEditTrackArtistPicked(
            firstRef, firstTextView, activity, firstInput, secondInput, secondRef, firstValue, secondValue,
            longRef, thirdValue, booleanRef, flag, secondTextView, thirdRef, value as ApiClient.UploadArtist,
        )
    }
}
