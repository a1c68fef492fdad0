/*
 * Passes a video request unchanged to the cache's download method and returns its cached file, or
 * null.
 */
package ru.ralmeno.app

internal suspend fun resolveVideoDeferred(
    cache: ChatMessageMediaDiskCache,
    ownerAppUserId: Long,
    generation: Long,
    sourceKey: String,
    rawUrl: String,
    normalizedAllowed: Set<String>,
    maxBytes: Long,
): ChatMessageMediaDiskCache.CachedFile? {
    return cache.downloadVideoToCache(
        ownerAppUserId,
        generation,
        sourceKey,
        rawUrl,
        normalizedAllowed,
        maxBytes,
    )
}
