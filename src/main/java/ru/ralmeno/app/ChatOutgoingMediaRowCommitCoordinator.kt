/*
 * Rebinds an optimistic outgoing media row to the server-confirmed message in place, without
 * rebuilding its views. isCompatible decides whether a confirmed message matches a pending one by
 * sender flag, text, reply target, presence of media and media type; promote does not call it
 * itself. promote finds the row by temporary id, points the action and media handlers at the
 * confirmed message, and moves the id-keyed tags from the temporary id to the confirmed one. The
 * owner id and status palette are read from their providers on every promote call.
 */
package ru.ralmeno.app

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import java.util.Locale

/**
 * The constructor callbacks supply the owner id, the status colours, video detection, and the
 * media-open and message-action handlers that promote rebinds.
 */
@Suppress("LongParameterList")
internal class ChatOutgoingMediaRowCommitCoordinator(
    private val ownerAppUserIdProvider: () -> Long,
    private val statusPaletteProvider: () -> ChatMessageStatusController.Palette,
    private val isVideoMedia: (url: String, mimeType: String) -> Boolean,
    private val openMedia: (url: String, isVideo: Boolean, cacheRequest: ChatMessageMediaCacheRequest) -> Unit,
    private val openMessageActions: (
        room: ChatNativeApiClient.Room,
        chat: ChatNativeApiClient.RoomChat,
        message: ChatNativeApiClient.Message,
        anchor: View
    ) -> Unit
) {

    /**
     * Returns true only if both messages are the user's own, have the same text and reply target,
     * both carry media, and their media types agree.
     */
    fun isCompatible(
        optimistic: ChatNativeApiClient.Message,
        confirmed: ChatNativeApiClient.Message
    ): Boolean {
        if (!optimistic.isMe || !confirmed.isMe) return false
        if (optimistic.content != confirmed.content) return false
        if (optimistic.replyToMessageId != confirmed.replyToMessageId) return false
        if (!optimistic.hasMedia || !confirmed.hasMedia) return false

        val optimisticType = optimistic.media?.type.orEmpty().trim().lowercase(Locale.US)
        val confirmedType = confirmed.media?.type.orEmpty().trim().lowercase(Locale.US)
        // A blank type on either side counts as a match, and types are compared after trimming and
        // lowercasing. For example, "IMAGE " and "image" match, "" and "video" match, and "image"
        // and "video" do not.
        return optimisticType.isBlank() || confirmedType.isBlank() || optimisticType == confirmedType
    }

    /**
     * Rebinds the row of an optimistic (temporary id) outgoing media message to the
     * server-confirmed message in place, without rebuilding the row.
     */
    fun promote(
        container: LinearLayout,
        room: ChatNativeApiClient.Room,
        chat: ChatNativeApiClient.RoomChat,
        tempMessageId: Long,
        confirmedMessage: ChatNativeApiClient.Message
    ): Boolean {
        // Temporary ids must be negative and confirmed ids positive, so an id of 0 on either side
        // is refused.
        if (tempMessageId >= 0L || confirmedMessage.id <= 0L) return false

        // Every lookup that can fail runs before any view is changed, so a false result leaves the
        // row untouched.
        val row = ChatMessageRowUpdater.findMessageRow(container, tempMessageId) ?: return false
        val actionSurface = row.findTaggedView(ACTION_SURFACE_TAG) ?: return false
        val mediaSurface = row.findTaggedView(MEDIA_SURFACE_TAG) ?: return false
        val statusView = row.findTaggedView(
            ChatMessageStatusController.statusTextTag(tempMessageId)
        ) as? TextView ?: return false

        // The old listener captured the optimistic message, so it is replaced to open actions for
        // the confirmed one.
        actionSurface.setOnClickListener {
            openMessageActions(room, chat, confirmedMessage, actionSurface)
        }
        bindConfirmedMediaSurface(room, chat, confirmedMessage, mediaSurface)

        // A blank delivery status from the server is shown as "sent".
        row.tag = confirmedMessage.id
        ChatMessageStatusController.configureStatusText(
            statusView,
            confirmedMessage.id,
            confirmedMessage.deliveryStatus.ifBlank { "sent" },
            statusPaletteProvider()
        )
        (row.findTaggedView(TIME_TEXT_TAG) as? TextView)?.text = confirmedMessage.time
        // retag changes only the first view carrying the old tag, and a missing view is skipped
        // without failing promote.
        row.retag("message_bottom_meta:$tempMessageId", "message_bottom_meta:${confirmedMessage.id}")
        row.retag("message_reactions:$tempMessageId", "message_reactions:${confirmedMessage.id}")
        return true
    }

    /**
     * Picks the image URL first and falls back to the media URL. If both are blank it returns
     * without touching any listener.
     */
    private fun bindConfirmedMediaSurface(
        room: ChatNativeApiClient.Room,
        chat: ChatNativeApiClient.RoomChat,
        message: ChatNativeApiClient.Message,
        surface: View
    ) {
        val media = message.media
        val url = message.imageUrl
            .ifBlank { media?.url.orEmpty() }
            .trim()
        if (url.isBlank()) return

        val cacheRequest = ChatMessageMediaCachePolicy.forMessage(
            ownerAppUserIdProvider(),
            room,
            message
        )
        val isVideo = isVideoMedia(url, media?.mimeType.orEmpty().lowercase(Locale.US))
        val showActions = {
            openMessageActions(room, chat, message, surface)
        }

        when (surface) {
            is ChatInlineGifVideoView -> {
                // The open callback prefers the view's current source URL and always opens it as
                // video.
                surface.updateInteractionCallbacks(
                    showActions,
                    {
                        openMedia(
                            surface.currentSourceUrl().ifBlank { url },
                            true,
                            cacheRequest
                        )
                    }
                )
            }

            is ChatAudioPlayerView -> {
                // With no title, the file name is taken from the URL: "a/b/song.mp3?x=1" becomes
                // "song.mp3".
                val title = media?.title
                    ?.takeIf { it.isNotBlank() }
                    ?: url.substringBefore('?')
                        .substringAfterLast('/')
                        .substringAfterLast('\\')
                        .ifBlank { "Аудиофайл.mp3" }
                // The track id is the confirmed message id as a string, and the URL is passed in
                // both URL slots.
                surface.bindConfirmedTrack(
                    ChatAudioTrack(
                        message.id.toString(),
                        url,
                        title,
                        "MP3",
                        media?.thumbUrl.orEmpty(),
                        url,
                        false
                    )
                )
                ChatMessageMediaLongPressBinder.bind(surface, showActions)
            }

            else -> {
                surface.setOnClickListener { openMedia(url, isVideo, cacheRequest) }
                val state = surface.findFirst(ChatMessageMediaLoadStateView::class.java)
                val image = surface.findFirst(ImageView::class.java)
                // An image that is already loaded and visible marks its load-state view as
                // successful.
                if (image?.drawable != null && image.visibility == View.VISIBLE && state != null) {
                    state.showSuccess()
                }
                ChatMessageMediaLongPressBinder.bind(surface, showActions)
                // Binds long-press on every load-state view in the subtree, not just the first
                // one.
                surface.rebindPlaceholderLongPress(showActions)
            }
        }
    }

    private fun View.rebindPlaceholderLongPress(showActions: () -> Unit) {
        (this as? ChatMessageMediaLoadStateView)?.let {
            ChatMessageMediaLongPressBinder.bind(it, showActions)
        }
        (this as? ViewGroup)?.let { group ->
            for (index in 0 until group.childCount) {
                group.getChildAt(index).rebindPlaceholderLongPress(showActions)
            }
        }
    }

    /**
     * Depth-first search that returns the surface itself or its first descendant of the given
     * class.
     */
    private fun <T : View> View.findFirst(type: Class<T>): T? {
        if (type.isInstance(this)) return type.cast(this)
        if (this !is ViewGroup) return null
        for (index in 0 until childCount) {
            getChildAt(index).findFirst(type)?.let { return it }
        }
        return null
    }

    /**
     * A message has media when either its image URL or its media URL is non-blank.
     */
    private val ChatNativeApiClient.Message.hasMedia: Boolean
        get() = imageUrl.isNotBlank() || media?.url.orEmpty().isNotBlank()

    /**
     * Depth-first search by equals on the tag, with the view itself checked before its children.
     */
    private fun View.findTaggedView(expectedTag: Any): View? {
        if (tag == expectedTag) return this
        if (this !is ViewGroup) return null
        for (index in 0 until childCount) {
            val nested = getChildAt(index).findTaggedView(expectedTag)
            if (nested != null) return nested
        }
        return null
    }

    private fun View.retag(oldTag: Any, newTag: Any) {
        findTaggedView(oldTag)?.tag = newTag
    }

    /**
     * Tags that promote looks up inside an outgoing row.
     */
    companion object {
        const val ACTION_SURFACE_TAG = "outgoing_message_action_surface"
        const val MEDIA_SURFACE_TAG = "outgoing_message_media_surface"
        const val TIME_TEXT_TAG = "outgoing_message_time"
    }
}
