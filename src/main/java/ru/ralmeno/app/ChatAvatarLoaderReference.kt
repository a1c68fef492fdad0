/*
 * Adapts the activity's chat avatar loader into a function value taking an avatar URL, image view
 * and fallback text view.
 */
package ru.ralmeno.app

import android.widget.ImageView
import android.widget.TextView

internal class ChatAvatarLoaderReference(
    private val activity: GrindChatShellActivity
) : (String, ImageView, TextView) -> Unit {
    override fun invoke(avatarUrl: String, avatarView: ImageView, fallbackView: TextView) {
        activity.loadChatAvatar(avatarUrl, avatarView, fallbackView)
    }
}
