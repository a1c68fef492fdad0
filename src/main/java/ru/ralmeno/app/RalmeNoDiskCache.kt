/*
 * Builds the Media3 media source factory used for playback, backed by one lazily created on-disk
 * LRU cache for audio. createMediaSourceFactory gets or creates the shared SimpleCache, sized from
 * free storage. It returns null when storage is too low, so callers must handle a null factory.
 * Items tagged as live radio in their metadata extras go through a plain upstream factory; every
 * other item reads through the cache, with HTTP as the upstream.
 */
package ru.ralmeno.app

import android.content.Context
import android.os.storage.StorageManager
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import java.io.File

@UnstableApi
object RalmeNoDiskCache {
    // One process-wide SimpleCache owns the cache directory. Caching is disabled entirely
    // when free space falls below CRITICAL_FREE_SPACE_BYTES (220 MB).
    private const val CACHE_DIR_NAME = "grind_media_audio_cache"
    private const val MB = 1024L * 1024L
    private const val CRITICAL_FREE_SPACE_BYTES = 220L * MB
    private const val MAX_CACHE_BYTES = CRITICAL_FREE_SPACE_BYTES
    private const val MIN_CACHE_BYTES = 32L * MB
    /**
     * This key is looked up in MediaMetadata extras. An item whose value equals
     * RADIO_LIVE_PLAYBACK_SOURCE bypasses the cache, and a missing value or missing extras reads
     * as no match.
     */
    private const val PLAYBACK_SOURCE_EXTRA = "playback_source"
    private const val RADIO_LIVE_PLAYBACK_SOURCE = "radio_live"

    /**
     * The field is volatile so that the unlocked fast-path read in getOrCreateCache sees a cache
     * published by another thread.
     */
    @Volatile
    private var sharedCache: Cache? = null

    /**
     * Each call builds new factories, but all of them share the one cache. If no cache can be
     * created, the result is null rather than an uncached factory.
     */
    fun createMediaSourceFactory(context: Context): MediaSource.Factory? {
        val appContext = context.applicationContext
        val cache = getOrCreateCache(appContext) ?: return null
        val httpFactory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(20_000)
        // DefaultDataSource serves local, asset and content URIs itself and delegates network URIs
        // to httpFactory.
        val upstreamFactory = DefaultDataSource.Factory(appContext, httpFactory)
        val cacheDataSourceFactory = CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(upstreamFactory)
            // On cache errors, read from upstream instead of failing.
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
        val cachedFactory = DefaultMediaSourceFactory(cacheDataSourceFactory)

        // The direct route reuses upstreamFactory, so live radio gets the same HTTP settings
        // without touching the cache.
        val directFactory = DefaultMediaSourceFactory(upstreamFactory)
        return PlaybackSourceRoutingMediaSourceFactory(
            cachedFactory = cachedFactory,
            directFactory = directFactory
        )
    }

    /**
     * Double-checked locking: the second check inside the lock stops two threads from both opening
     * a SimpleCache on the same directory. A low-space result returns null without storing
     * anything, so a later call repeats the size check.
     */
    private fun getOrCreateCache(context: Context): Cache? {
        sharedCache?.let { return it }
        synchronized(this) {
            sharedCache?.let { return it }
            val cacheDir = File(context.cacheDir, CACHE_DIR_NAME)
            val maxCacheBytes = calculateSafeCacheSizeBytes(context)
            if (maxCacheBytes <= 0L) return null
            return SimpleCache(
                cacheDir,
                LeastRecentlyUsedCacheEvictor(maxCacheBytes),
                StandaloneDatabaseProvider(context)
            ).also { cache -> sharedCache = cache }
        }
    }

    private fun calculateSafeCacheSizeBytes(context: Context): Long {
        val cacheDir = context.cacheDir
        // Any failure here, including a missing StorageManager, yields null, leaving usableSpace
        // as the only estimate.
        val allocatedFreeSpace = runCatching {
            val storageManager = context.getSystemService(StorageManager::class.java)!!
            val storageUuid = storageManager.getUuidForPath(cacheDir)
            storageManager.getAllocatableBytes(storageUuid)
        }.getOrNull()
        val realtimeFreeSpace = runCatching { cacheDir.usableSpace }.getOrDefault(0L)
        // The larger of the two estimates is used. If both fail, freeSpace is 0 and caching is
        // turned off.
        val freeSpace = maxOf(realtimeFreeSpace, allocatedFreeSpace ?: 0L)
        if (freeSpace < CRITICAL_FREE_SPACE_BYTES) return 0L

        // Use 10% of free space, clamped between 32 MB and the 220 MB ceiling.
        val dynamicMax = freeSpace / 10L
        return minOf(MAX_CACHE_BYTES, maxOf(MIN_CACHE_BYTES, dynamicMax))
    }

    /**
     * Routes each MediaItem to one of two factories. Configuration calls are forwarded to both, so
     * either route is set up the same way.
     */
    private class PlaybackSourceRoutingMediaSourceFactory(
        private val cachedFactory: MediaSource.Factory,
        private val directFactory: MediaSource.Factory
    ) : MediaSource.Factory {

        override fun createMediaSource(mediaItem: MediaItem): MediaSource {
            // Only live radio bypasses the disk cache.
            return if (mediaItem.mediaMetadata.extras?.getString(
                    PLAYBACK_SOURCE_EXTRA,
                    ""
                ) == RADIO_LIVE_PLAYBACK_SOURCE
            ) {
                directFactory.createMediaSource(mediaItem)
            } else {
                cachedFactory.createMediaSource(mediaItem)
            }
        }

        /**
         * Returns the union of both factories' types, deduplicated and kept in first-seen order.
         */
        override fun getSupportedTypes(): IntArray {
            val supportedTypes = linkedSetOf<Int>()
            cachedFactory.supportedTypes.forEach { type -> supportedTypes.add(type) }
            directFactory.supportedTypes.forEach { type -> supportedTypes.add(type) }
            return supportedTypes.toIntArray()
        }

        /**
         * Returns this rather than a delegate, so chained configuration keeps reaching both
         * factories.
         */
        override fun setDrmSessionManagerProvider(
            drmSessionManagerProvider: DrmSessionManagerProvider
        ): MediaSource.Factory {
            cachedFactory.setDrmSessionManagerProvider(drmSessionManagerProvider)
            directFactory.setDrmSessionManagerProvider(drmSessionManagerProvider)
            return this
        }

        override fun setLoadErrorHandlingPolicy(
            loadErrorHandlingPolicy: LoadErrorHandlingPolicy
        ): MediaSource.Factory {
            cachedFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
            directFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
            return this
        }
    }
}
