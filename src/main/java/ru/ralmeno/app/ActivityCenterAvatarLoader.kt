/*
 * Adapts the activity's chat avatar loading to a three-argument function, passing URL, image view
 * and fallback view straight through.
 */
package ru.ralmeno.app

import android.widget.ImageView
import android.widget.TextView

private class ActivityCenterAvatarLoader(
        private val activity: GrindChatShellActivity,
    ) : (String, ImageView, TextView) -> Unit {
        override fun invoke(avatarUrl: String, avatarView: ImageView, fallbackView: TextView) {
            activity.loadChatAvatar(avatarUrl, avatarView, fallbackView)
        }
    }
