/*
 * Loads a still image for an animated media item and turns it into a cold preview stored in the
 * recycler visual cache under the request key. The image comes from a separate preview URL when
 * one is given and differs from the main URL, otherwise from the animated source itself. The cold
 * preview is built on a background dispatcher, and diagnostics record whether it was stored. The
 * returned action reads a flag shared with the animated load and three weak view references, so it
 * can be run later without keeping the views alive.
 */
package ru.ralmeno.app

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Returns an action that shows the stored preview while its views are still bound, or null when nothing was stored.
internal suspend fun GrindChatShellActivity.enqueueColdAnimatedPreview(
    previewUrl: String?,
    url: String,
    targetWidth: Int,
    targetHeight: Int,
    cacheRequest: ChatMessageMediaCacheRequest,
    requestKey: String,
    animatedDrawableCommitted: Ref.BooleanRef,
    targetRef: WeakReference<ImageView>,
    fallbackRef: WeakReference<ChatMessageMediaLoadStateView>,
    frameRef: WeakReference<View>
): (() -> Unit)? {
    // A null preview URL becomes an empty string here, so the blank check below covers both null
    // and whitespace.
    val preview = previewUrl?.trim().orEmpty()
    // Any decode result that is not a plain bitmap gives a null bitmap, so no preview is stored.
    val previewBitmap: Bitmap? = if (preview.isNotBlank() && preview != url) {
        chatMediaImageLoader.loadImage(
            preview,
            targetWidth,
            targetHeight,
            false,
            cacheRequest
        ).let { decoded ->
            (decoded as? ChatMediaImageLoader.DecodedImage.BitmapImage)?.bitmap
        }
    } else {
        chatMediaImageLoader.loadAnimatedRecyclerPreview(
            rawUrl = url,
            targetWidthPx = targetWidth,
            targetHeightPx = targetHeight,
            cacheRequest = cacheRequest
        )
    }
    val coldPreview = previewBitmap?.let { bitmap ->
        withContext(Dispatchers.Default) {
            // Building the preview is done on the Default dispatcher rather than on the caller's
            // context.
            buildColdPreview(bitmap)
        }
    }
    // A false result from putPreview counts the same as having no preview, so no action is
    // returned.
    val stored = coldPreview != null && staticMediaRecyclerVisualCache.putPreview(requestKey, coldPreview)
    staticMediaRecyclerDiagnostics.recordAnimatedPreviewResult(stored)
    staticMediaRecyclerDiagnostics.recordAnimatedColdPreviewResult(stored)
    val preparedPreview = if (stored) coldPreview else null
    return preparedPreview?.let { preview ->
        {
            // Once the real animated drawable is committed, showing the still frame would cover
            // it, so the action only records that the preview came too late.
            if (animatedDrawableCommitted.element) {
                staticMediaRecyclerDiagnostics.recordAnimatedColdPreviewLate()
            } else {
                val target = targetRef.get()
                val fallback = fallbackRef.get()
                val frame = frameRef.get()
                // The tag comparison stops a recycled view that is now bound to another request
                // from receiving this bitmap.
                if (target != null &&
                    fallback != null &&
                    frame != null &&
                    target.tag == requestKey &&
                    target.isAttachedToWindow &&
                    fallback.isAttachedToWindow &&
                    frame.isAttachedToWindow
                ) {
                    target.setImageBitmap(preview)
                    target.visibility = View.VISIBLE
                    fallback.showSuccess()
                    staticMediaRecyclerDiagnostics.recordAnimatedColdPreviewDisplayed()
                }
            }
        }
    }
}
