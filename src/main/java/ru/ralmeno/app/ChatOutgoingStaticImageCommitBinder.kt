/*
 * Finds the media frame, image view and load-state placeholder of an outgoing message row inside a
 * chat container. bindOptimisticGalleryPreview uses them to show a local JPEG or PNG bitmap at
 * once under the temporary message id. locate returns the same binding for a server-confirmed
 * message only when that message is an ordinary static image, and hasVisibleImage reports whether
 * a picture is already shown there. Lookup goes from the row matched by message id, to the
 * descendant tagged "outgoing_message_media_surface", to the first ImageView and first load-state
 * view found depth-first.
 */
package ru.ralmeno.app

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import java.util.Locale

internal object ChatOutgoingStaticImageCommitBinder {
    private const val OPTIMISTIC_PREVIEW_TAG_PREFIX = "outgoing_gallery_preview:"

    data class Binding(
        val frame: View,
        val image: ImageView,
        val placeholder: ChatMessageMediaLoadStateView
    )

    fun bindOptimisticGalleryPreview(
        container: ViewGroup,
        tempMessageId: Long,
        mimeType: String,
        presentation: String,
        previewBitmap: Bitmap
    ): Boolean {
        /**
         * Any other MIME type or presentation returns false without touching views, so the caller
         * knows no preview was placed.
         */
        if (!isImmediateGalleryPhoto(mimeType, presentation)) return false
        val binding = locateByMessageId(container, tempMessageId) ?: return false
        /**
         * The tag joins the prefix and the temporary id, so temp id 42 gives
         * "outgoing_gallery_preview:42".
         */
        binding.image.tag = OPTIMISTIC_PREVIEW_TAG_PREFIX + tempMessageId
        binding.image.setImageBitmap(previewBitmap)
        binding.image.visibility = View.VISIBLE
        /**
         * The placeholder is switched to its success state because the preview bitmap is already
         * visible.
         */
        binding.placeholder.showSuccess()
        return true
    }

    fun locate(
        container: ViewGroup,
        tempMessageId: Long,
        confirmedMessage: ChatNativeApiClient.Message
    ): Binding? {
        if (!isOrdinaryImage(confirmedMessage)) return null
        return locateByMessageId(container, tempMessageId)
    }

    fun hasVisibleImage(binding: Binding): Boolean {
        // Both checks are needed: a visible view with no drawable, or a hidden view that holds
        // one, counts as having no image.
        return binding.image.visibility == View.VISIBLE && binding.image.drawable != null
    }

    fun locateByMessageId(container: ViewGroup, messageId: Long): Binding? {
        val row = findMessageRow(container, messageId) ?: return null
        val frame = findTaggedView(row, "outgoing_message_media_surface") ?: return null
        // A frame that is itself an inline GIF video view yields no binding, even if it contains
        // an ImageView.
        if (frame is ChatInlineGifVideoView) return null
        val image = findFirst(frame, ImageView::class.java) ?: return null
        val placeholder = findFirst(frame, ChatMessageMediaLoadStateView::class.java) ?: return null
        return Binding(frame = frame, image = image, placeholder = placeholder)
    }

    private fun findMessageRow(container: ViewGroup, messageId: Long): View? {
        if (container is LinearLayout) {
            // When the container is a LinearLayout, the shared row lookup is tried on it first.
            ChatMessageRowUpdater.findMessageRow(container, messageId)?.let { return it }
        }
        // Fall back to scanning direct children and their nested linear layouts.
        for (index in 0 until container.childCount) {
            val child = container.getChildAt(index)
            // A direct child tagged with the id is returned, unless it is a LinearLayout holding a
            // nested matching row, in which case that nested row is returned.
            if ((child.tag as? Long) == messageId) {
                return (child as? LinearLayout)?.let { ChatMessageRowUpdater.findMessageRow(it, messageId) } ?: child
            }
            if (child is LinearLayout) {
                ChatMessageRowUpdater.findMessageRow(child, messageId)?.let { return it }
            }
        }
        return null
    }

    private fun isImmediateGalleryPhoto(mimeType: String, presentation: String): Boolean {
        if (ChatMediaPresentationPolicy.normalize(presentation) != "image") return false
        val normalizedMime = mimeType.trim().lowercase(Locale.US)
        return normalizedMime == "image/jpeg" || normalizedMime == "image/png"
    }

    private fun isOrdinaryImage(message: ChatNativeApiClient.Message): Boolean {
        val media = message.media
        // imageUrl is used first and the media URL only when it is blank. When both are blank, the
        // message is not treated as an ordinary image.
        val primaryUrl = message.imageUrl.ifBlank { media?.url.orEmpty() }.trim()
        if (primaryUrl.isBlank()) return false
        val type = media?.type.orEmpty().trim().lowercase(Locale.US)
        val mime = media?.mimeType.orEmpty().trim().lowercase(Locale.US)
        if (type == "sticker" || type == "gif" || type == "emoji") return false
        if (mime.contains("gif") || mime.startsWith("video/") || mime == "image/webp") return false
        // The query and fragment are dropped before checking extensions, so "pic.GIF?s=1" becomes
        // "pic.gif" and is rejected.
        val cleanUrl = primaryUrl.substringBefore('?').substringBefore('#').lowercase(Locale.US)
        return !cleanUrl.endsWith(".gif") &&
            !cleanUrl.endsWith(".webp") &&
            !cleanUrl.endsWith(".mp4") &&
            !cleanUrl.endsWith(".webm")
    }

    private fun findTaggedView(root: View, expectedTag: Any): View? {
        // The tag is compared with equals, so a String tag matches the expected String by value.
        if (root.tag == expectedTag) return root
        if (root !is ViewGroup) return null
        for (index in 0 until root.childCount) {
            findTaggedView(root.getChildAt(index), expectedTag)?.let { return it }
        }
        return null
    }

    private fun <T : View> findFirst(root: View, type: Class<T>): T? {
        // isInstance also matches subclasses. The search is pre-order, so the root wins first,
        // then the earliest child subtree that contains a match.
        if (type.isInstance(root)) return type.cast(root)
        if (root !is ViewGroup) return null
        for (index in 0 until root.childCount) {
            findFirst(root.getChildAt(index), type)?.let { return it }
        }
        return null
    }
}
