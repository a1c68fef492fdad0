package ru.ralmeno.app

import android.widget.ImageView
import android.widget.TextView


internal class MessageRowAvatarLoader(private val receiver: Any?) : Function3<String, ImageView, TextView, Unit> {
    /**
     * The receiver must be a GrindChatShellActivity; any other receiver makes this call throw
     * ClassCastException.
     */
    override fun invoke(avatarKey: String, imageView: ImageView, textView: TextView) {
        (this.receiver as GrindChatShellActivity).loadChatAvatar(avatarKey, imageView, textView);
    }
}
