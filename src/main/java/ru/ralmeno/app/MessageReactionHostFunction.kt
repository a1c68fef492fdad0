/*
 * Adapts the activity's avatar loader to a three-argument function value, so it can be passed
 * wherever such a callback is expected.
 */
package ru.ralmeno.app

import android.widget.ImageView
import android.widget.TextView

private class MessageReactionHostFunction(private val activity: GrindChatShellActivity) : (String, ImageView, TextView) -> Unit {
        override fun invoke(avatar: String, imageView: ImageView, textView: TextView) {
                activity.loadChatAvatar(avatar, imageView, textView)
        }
}
