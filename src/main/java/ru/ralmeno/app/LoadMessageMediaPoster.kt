/*
 * Loads a still poster for a video or GIF message, caches it and records the outcome. It then
 * returns a closure that either applies the poster to the inline view or marks the poster
 * unavailable there. The caller decides when to run the closure. The view is held weakly and is
 * touched only if it is still attached when the closure runs.
 */
package ru.ralmeno.app

import java.lang.ref.WeakReference

internal suspend fun GrindChatShellActivity.loadMessageMediaPoster(renderUrl: String,
        primaryUrl: String,
        maxWidthPx: Int,
        maxHeightPx: Int,
        videoGifPosterRequestKey: String,
        videoGifSurfaceOwnerIdentity: String,
        videoGifPosterIdentity: String,
        posterInlineRef: WeakReference<ChatInlineGifVideoView>,
        cacheRequest: ChatMessageMediaCacheRequest
): () -> Unit {
        // A non-blank renderUrl that differs from primaryUrl is decoded as a non-animated image,
        // and any result other than a bitmap becomes null. Otherwise a frame is taken from the
        // video at primaryUrl, for example when renderUrl is blank or equals primaryUrl.
        val poster = if (renderUrl.isNotBlank() && renderUrl != primaryUrl) {
                chatMediaImageLoader.loadImage(
                        rawUrl = renderUrl,
                        targetWidthPx = maxWidthPx,
                        targetHeightPx = maxHeightPx,
                        allowAnimated = false,
                        cacheRequest = cacheRequest
                ) as? ChatMediaImageLoader.DecodedImage.BitmapImage
        } else {
                chatMediaImageLoader.loadVideoPreview(
                        rawUrl = primaryUrl,
                        targetWidthPx = maxWidthPx,
                        targetHeightPx = maxHeightPx,
                        cacheRequest = cacheRequest
                )
        }
        // A recycled bitmap counts as a failure, so it is never cached or set on the view.
        return if (poster != null && !poster.bitmap.isRecycled) {
                // Cached under the request key before the closure is built, so the bitmap stays
                // cached even if the closure never runs or the view is gone.
                staticMediaRecyclerVisualCache.put(videoGifPosterRequestKey, poster.bitmap)
                staticMediaRecyclerDiagnostics.recordVideoGifPosterResult(success = true)
                val applyPoster: () -> Unit = {
                        val inline = posterInlineRef.get()
                        if (inline?.isAttachedToWindow == true) {
                                inline.setFirstFramePoster(
                                        ownerIdentity = videoGifSurfaceOwnerIdentity,
                                        identity = videoGifPosterIdentity,
                                        bitmap = poster.bitmap
                                )
                        }
                }
                applyPoster
        } else {
                staticMediaRecyclerDiagnostics.recordVideoGifPosterResult(success = false)
                val markUnavailable: () -> Unit = {
                        val inline = posterInlineRef.get()
                        if (inline?.isAttachedToWindow == true) {
                                inline.markFirstFramePosterUnavailable(
                                        ownerIdentity = videoGifSurfaceOwnerIdentity,
                                        identity = videoGifPosterIdentity
                                )
                        }
                }
                markUnavailable
        }
}
