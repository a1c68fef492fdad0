/*
 * Caches successful link previews by trimmed URL and shares one lazily started fetch per key among
 * concurrent callers. load checks the cache first, then under inFlightLock either reuses the
 * pending Deferred or creates and registers a new one. Each Deferred removes itself from inFlight
 * when it completes. onTargetChanged and clear detach all pending requests under the lock and
 * cancel them after releasing it. Memory-trim callbacks shrink or empty the cache depending on the
 * level.
 */
package ru.ralmeno.app

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Adds a bounded cache for link previews and joins concurrent requests for
 * the same normalized URL into one fetch.
 */
internal class ChatLinkPreviewRequestCoordinator(
    private val scope: CoroutineScope,
    private val fetch: suspend (String) -> ChatNativeApiClient.LinkPreview
) {
    private val inFlightLock = Any()
    /**
     * Each entry weighs 1, so setting maxWeight to the entry limit makes 96 entries the only
     * effective bound.
     */
    private val cache = ChatBoundedLruCache<String, ChatNativeApiClient.LinkPreview>(
        maxEntries = MAX_CACHE_ENTRIES,
        maxWeight = MAX_CACHE_ENTRIES.toLong(),
        weightOf = { 1L }
    )
    private val inFlight = HashMap<String, Deferred<ChatNativeApiClient.LinkPreview>>()

    fun cached(rawUrl: String): ChatNativeApiClient.LinkPreview? =
        cache.get(normalizeKey(rawUrl))

    /**
     * Cancelling a caller only stops its own await; the shared request keeps
     * running for any other callers.
     */
    suspend fun load(rawUrl: String): ChatNativeApiClient.LinkPreview {
        val key = normalizeKey(rawUrl)
        if (key.isBlank()) {
            return ChatNativeApiClient.LinkPreview(ok = false, error = "bad_url")
        }
        cache.get(key)?.let { return it }
        val deferred = synchronized(inFlightLock) {
            // Checks the cache again under the lock because another request may have finished and
            // cached its result since the first check; the return leaves load directly.
            cache.get(key)?.let { return it }
            inFlight[key] ?: createRequest(key).also { request ->
                inFlight[key] = request
                // The request is LAZY, so it starts only after it is stored in inFlight; its
                // completion handler therefore cannot run before the entry exists and leave a
                // finished Deferred behind.
                request.start()
            }
        }
        return deferred.await()
    }

    fun onTargetChanged() {
        cache.trimToFraction(0.35f)
        val activeRequests = synchronized(inFlightLock) {
            val requests = inFlight.values.toList()
            inFlight.clear()
            requests
        }
        // Callers still awaiting these requests receive a CancellationException, and a cancelled
        // fetch caches nothing.
        activeRequests.forEach { request -> request.cancel() }
    }

    fun onTrimMemory(level: Int) {
        when {
            // Levels are checked from highest down, so TRIM_MEMORY_BACKGROUND trims to fraction
            // 0.2 rather than falling through to the 0.35 branch.
            level >= android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE ->
                cache.clear()
            level >= android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND ->
                cache.trimToFraction(0.2f)
            level >= android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN ->
                cache.trimToFraction(0.35f)
        }
    }

    fun clear() {
        cache.clear()
        val activeRequests = synchronized(inFlightLock) {
            val requests = inFlight.values.toList()
            inFlight.clear()
            requests
        }
        activeRequests.forEach { request -> request.cancel() }
    }

    internal fun inFlightCountForTest(): Int =
        synchronized(inFlightLock) { inFlight.size }

    internal fun cachedItemsForTest(): Int = cache.size()

    private fun createRequest(
        key: String
    ): Deferred<ChatNativeApiClient.LinkPreview> {
        lateinit var request: Deferred<ChatNativeApiClient.LinkPreview>
        request = scope.async(start = CoroutineStart.LAZY) {
            val result = try {
                fetch(key)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                // Any other failure becomes a non-ok preview whose error is the exception message,
                // or the exception's simple class name if the message is null or blank; only ok
                // results are cached.
                ChatNativeApiClient.LinkPreview(
                    ok = false,
                    error = error.message
                        ?.takeIf(String::isNotBlank)
                        ?: error.javaClass.simpleName
                )
            }
            if (result.ok) cache.set(key, result)
            result
        }
        request.invokeOnCompletion {
            synchronized(inFlightLock) {
                // The identity check stops an old request, dropped by clear or onTargetChanged,
                // from removing a newer request registered for the same key.
                if (inFlight[key] === request) inFlight.remove(key)
            }
        }
        return request
    }

    private fun normalizeKey(rawUrl: String): String = rawUrl.trim()

    private companion object {
        const val MAX_CACHE_ENTRIES = 96
    }
}
