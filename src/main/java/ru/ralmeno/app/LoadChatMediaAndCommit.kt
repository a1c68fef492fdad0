/*
 * Loads one chat image, or a video's preview frame, and returns a deferred commit lambda that puts
 * the result on screen, or null when decoding fails. The suspend part shows the loading state and
 * decodes through chatMediaImageLoader. For the static recycler it also stores the bitmap and a
 * smaller preview in staticMediaRecyclerVisualCache. The returned lambda re-checks the views
 * before binding, so the caller must invoke it to display anything. The two Ref flags are shared
 * with the caller: one is read to skip the loading and failure states, and the other reports that
 * a drawable was committed.
 */
package ru.ralmeno.app

import android.view.View
import android.widget.ImageView
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun GrindChatShellActivity.loadChatMediaAndCommit(
    target: ImageView,
    frame: View,
    fallback: ChatMessageMediaLoadStateView,
    requestKey: String,
    url: String,
    videoSourceUrl: String?,
    width: Int,
    height: Int,
    cacheRequest: ChatMessageMediaCacheRequest,
    geometrySourceUrl: String,
    retainedPreviewDisplayed: Ref.BooleanRef,
    animatedDrawableCommitted: Ref.BooleanRef,
    animatedImageRecycler: Boolean,
    staticMediaRecycler: Boolean,
    onDisplayed: (() -> Unit)?
): (() -> Unit)? {
    // Weak references stop a pending decode or commit from keeping recycled or destroyed views
    // alive.
    val targetRef = WeakReference(target)
    val fallbackRef = WeakReference(fallback)
    val frameRef = WeakReference(frame)
    // Loading is skipped when a retained preview is already visible or the target has been rebound
    // to another request key.
    if (!retainedPreviewDisplayed.element && target.tag == requestKey && fallback.isAttachedToWindow) fallback.showLoading()
    // When videoSourceUrl is set, it is decoded instead of url; url is then used only for the
    // animated preview fetch.
    val decoded = if (videoSourceUrl != null) {
        chatMediaImageLoader.loadVideoPreview(
            rawUrl = videoSourceUrl,
            targetWidthPx = width,
            targetHeightPx = height,
            cacheRequest = cacheRequest
        )
    } else {
        // Static recycler mode forbids animated decoding, which pushes the result toward the
        // BitmapImage branch that gets cached below.
        chatMediaImageLoader.loadImage(
            rawUrl = url,
            targetWidthPx = width,
            targetHeightPx = height,
            allowAnimated = !staticMediaRecycler,
            cacheRequest = cacheRequest
        )
    }
    // Caching happens before the commit, so the bitmap is kept even if the view is rebound and the
    // commit later does nothing.
    if (
        staticMediaRecycler &&
        decoded is ChatMediaImageLoader.DecodedImage.BitmapImage
    ) {
        staticMediaRecyclerVisualCache.put(requestKey, decoded.bitmap)
        staticMediaRecyclerDiagnostics.recordVisualRetentionStore()
        // A preview is built only when none exists for this key, and createPreview runs on
        // Dispatchers.Default; the diagnostic counts it only when putPreview accepts it.
        if (staticMediaRecyclerVisualCache.getPreview(requestKey) == null) {
            val retentionPreview = withContext(Dispatchers.Default) {
                staticMediaRecyclerVisualCache.createPreview(decoded.bitmap)
            }
            if (retentionPreview != null && staticMediaRecyclerVisualCache.putPreview(requestKey, retentionPreview)) {
                staticMediaRecyclerDiagnostics.recordVisualPreviewStore()
            }
        }
    }
    // The failure state follows the same guards as the loading state, and null tells the caller
    // there is nothing to commit.
    return if (decoded == null) {
        if (
            !retainedPreviewDisplayed.element &&
            targetRef.get()?.tag == requestKey &&
            fallbackRef.get()?.isAttachedToWindow == true
        ) {
            fallbackRef.get()?.showFailure()
        }
        null
    } else {
        // Deferred commit: only applies the result if the views still show this request.
        commit@{
            // If any of the three views has been collected, the commit does nothing.
            val latestTarget = targetRef.get() ?: return@commit
            val latestFallback = fallbackRef.get() ?: return@commit
            val latestFrame = frameRef.get() ?: return@commit
            // A different tag means the view now shows another request, as in a reused row, so
            // this stale result is dropped.
            if (
                latestTarget.tag != requestKey ||
                !latestTarget.isAttachedToWindow ||
                !latestFrame.isAttachedToWindow
            ) {
                return@commit
            }
            when (decoded) {
                is ChatMediaImageLoader.DecodedImage.BitmapImage -> {
                    // The geometry hint is keyed by geometrySourceUrl and the decoded size, not by
                    // url.
                    chatMediaGeometryHintStore.remember(
                        request = cacheRequest,
                        rawUrl = geometrySourceUrl,
                        width = decoded.width,
                        height = decoded.height
                    )
                    latestTarget.setImageBitmap(decoded.bitmap)
                    latestTarget.visibility = View.VISIBLE
                    latestFallback.showSuccess()
                    if (onDisplayed != null) {
                        // Only the bitmap branch arms the display acknowledgement; the drawable
                        // branch never calls onDisplayed.
                        ChatStaticPhotoDisplayAckGate.arm(
                            target = latestTarget,
                            requestKey = requestKey,
                            onDisplayed = onDisplayed
                        )
                    }
                }
                is ChatMediaImageLoader.DecodedImage.DrawableImage -> {
                    animatedDrawableCommitted.element = true
                    chatMediaGeometryHintStore.remember(
                        request = cacheRequest,
                        rawUrl = geometrySourceUrl,
                        width = decoded.width,
                        height = decoded.height
                    )
                    latestTarget.setImageDrawable(decoded.drawable)
                    latestTarget.visibility = View.VISIBLE
                    latestFallback.showSuccess()
                    animatedImagePlaybackManager.register(latestTarget)
                    // A static preview is fetched only in animated recycler mode, and only when no
                    // retained preview is shown and none is cached for this key.
                    if (
                        animatedImageRecycler &&
                        !retainedPreviewDisplayed.element &&
                        staticMediaRecyclerVisualCache.getPreview(requestKey) == null
                    ) {
                        // This is launched, not awaited, so the commit returns before the preview
                        // is ready.
                        scope.launch {
                            val preview = chatMediaImageLoader.loadAnimatedRecyclerPreview(
                                rawUrl = url,
                                targetWidthPx = width,
                                targetHeightPx = height,
                                cacheRequest = cacheRequest
                            )?.let { sourceBitmap ->
                                withContext(Dispatchers.Default) {
                                    staticMediaRecyclerVisualCache.createPreview(sourceBitmap)
                                }
                            }
                            // stored is false when either no preview was produced or putPreview
                            // rejected it.
                            val stored = preview != null &&
                                staticMediaRecyclerVisualCache.putPreview(requestKey, preview)
                            staticMediaRecyclerDiagnostics.recordAnimatedPreviewResult(stored)
                        }
                    }
                }
            }
        }
    }
}
