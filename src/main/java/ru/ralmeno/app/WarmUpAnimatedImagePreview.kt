/*
 * Loads a still bitmap for an animated image and stores a preview of it under requestKey in the
 * static recycler visual cache. A server preview URL is decoded with animation disallowed; without
 * one, loadAnimatedRecyclerPreview reads renderUrl.
 */
package ru.ralmeno.app

private suspend fun warmUpAnimatedImagePreview(
    activity: GrindChatShellActivity,
    serverPreviewUrl: String?,
    previewWidth: Int,
    previewHeight: Int,
    cacheRequest: ChatMessageMediaCacheRequest,
    renderUrl: String,
    requestKey: String
): Boolean {
    // A decoded result that is not a BitmapImage casts to null, so the warm-up returns false.
    val bitmap = if (serverPreviewUrl != null) {
        (activity.chatMediaImageLoader.loadImage(
            rawUrl = serverPreviewUrl,
            targetWidthPx = previewWidth,
            targetHeightPx = previewHeight,
            allowAnimated = false,
            cacheRequest = cacheRequest
        ) as? ChatMediaImageLoader.DecodedImage.BitmapImage)?.bitmap
    } else {
        activity.chatMediaImageLoader.loadAnimatedRecyclerPreview(
            rawUrl = renderUrl,
            targetWidthPx = previewWidth,
            targetHeightPx = previewHeight,
            cacheRequest = cacheRequest
        )
    } ?: return false
    val preview = activity.staticMediaRecyclerVisualCache.createPreview(bitmap) ?: return false
    return activity.staticMediaRecyclerVisualCache.putPreview(
        requestKey = requestKey,
        bitmap = preview
    )
}
