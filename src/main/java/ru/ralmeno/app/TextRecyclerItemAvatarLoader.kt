/*
 * Holds only the activity; each invoke hands its avatar key, image view and text view straight to
 * loadChatAvatar, returning Unit.
 */
package ru.ralmeno.app

import android.widget.ImageView
import android.widget.TextView


/**
 * Same loadChatAvatar callback as the avatar cell.
 */
internal class TextRecyclerItemAvatarLoader(private val receiver: GrindChatShellActivity) : Function3<String, ImageView, TextView, Unit> {
    public override fun invoke(avatarKey: String, imageView: ImageView, textView: TextView) {
        receiver.loadChatAvatar(avatarKey, imageView, textView)
    }
}
