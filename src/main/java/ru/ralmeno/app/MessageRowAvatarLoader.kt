/*
 * Wraps the activity's loadChatAvatar as a Function3: each call passes its avatar key, image view
 * and text view unchanged and returns Unit.
 */
package ru.ralmeno.app

import android.widget.ImageView
import android.widget.TextView


internal class MessageRowAvatarLoader(private val receiver: GrindChatShellActivity) : Function3<String, ImageView, TextView, Unit> {
    override fun invoke(avatarKey: String, imageView: ImageView, textView: TextView) {
        receiver.loadChatAvatar(avatarKey, imageView, textView)
    }
}
