package ru.ralmeno.app

import android.view.View

/**
 * A click passes the captured url, isVideo, cache request and message, plus the clicked view, to
 * onMediaMessageClick.
 */
class MediaMessageClickListener(
    val activity: GrindChatShellActivity,
    val url: String,
    val isVideo: Boolean,
    val cacheRequest: ChatMessageMediaCacheRequest,
    val message: ChatNativeApiClient.Message
) : View.OnClickListener {
    override fun onClick(view: View) {
        GrindChatShellActivity.onMediaMessageClick(
            this.activity, this.url, this.isVideo,
            this.cacheRequest, this.message, view
        )
    }
}
