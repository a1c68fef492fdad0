/*
 * Loads a poster bitmap at side by initialHeight and stores it under posterKey in the static
 * recycler visual cache, returning true only once it is stored.
 */
package ru.ralmeno.app

private suspend fun warmUpVideoGifPoster(
    activity: GrindChatShellActivity,
    renderUrl: String,
    primaryUrl: String,
    side: Int,
    initialHeight: Int,
    cacheRequest: ChatMessageMediaCacheRequest,
    posterKey: String
): Boolean {
    // renderUrl wins only when non-blank and unlike primaryUrl; a blank renderUrl falls back to
    // primaryUrl and so takes the loadVideoPreview path.
    val posterSource: String = renderUrl.takeIf { it.isNotBlank() && it != primaryUrl } ?: primaryUrl
    val poster = if (posterSource == primaryUrl) {
        activity.chatMediaImageLoader.loadVideoPreview(
            rawUrl = primaryUrl,
            targetWidthPx = side,
            targetHeightPx = initialHeight,
            cacheRequest = cacheRequest
        )
    } else {
        activity.chatMediaImageLoader.loadImage(
            rawUrl = posterSource,
            targetWidthPx = side,
            targetHeightPx = initialHeight,
            allowAnimated = false,
            cacheRequest = cacheRequest
        ) as? ChatMediaImageLoader.DecodedImage.BitmapImage
    } ?: return false
    // A recycled bitmap is never cached, so the warm-up reports false.
    if (poster.bitmap.isRecycled) return false
    activity.staticMediaRecyclerVisualCache.put(
        requestKey = posterKey,
        bitmap = poster.bitmap
    )
    return true
}
