/*
 * Fetches the next page for a source and appends tracks not yet queued to the media controller,
 * keeping currentPlaybackSnapshot in step. If the screen shows the same source and genre mode, the
 * new rows are also appended there and paging state advances. On a server error, an empty page or
 * an exception, it may fall back to warming the radio queue, and playbackQueueLoadingMore is
 * cleared on every path.
 */
package ru.ralmeno.app

import android.util.Log
import androidx.media3.session.MediaController
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun MainActivity.extendPlaybackQueueIfPossible(
    source: String,
    offset: Int,
    requestGenres: List<String>,
    playAfterAppend: Boolean,
    controller: MediaController,
    existingIds: HashSet<Long>
) {
    try {
        val result = ApiClient.loadTracks(
            section = source,
            limit = pageSize,
            offset = offset,
            genres = requestGenres
        )
        if (result.error.isNotBlank()) {
            if (playAfterAppend) maybeWarmRadioQueue(force = true)
            playbackQueueLoadingMore = false
            return
        }

        // existingIds holds the ids already queued, so a track is never queued twice.
        val appended = result.items.filterNot { existingIds.contains(it.id) }
        if (appended.isEmpty()) {
            if (playAfterAppend) maybeWarmRadioQueue(force = true)
            playbackQueueLoadingMore = false
            return
        }

        controller.addMediaItems(appended.map { track -> toMediaItem(track, source) })
        currentPlaybackSnapshot = currentPlaybackSnapshot + appended
        preloadTrackCoversSoon(appended.take(pageSize))
        preloadNextCoverSoon()

        val shouldRenderAppended =
            activeSection == source &&
            !isProfileSurface() &&
            when {
                !currentPlaybackGenreModeActive && !genreModeActive -> true
                // Both in genre mode: render only if the requested genres match the screen's
                // current ones.
                currentPlaybackGenreModeActive && genreModeActive -> requestGenres == activeRequestGenres()
                else -> false
            }
        if (shouldRenderAppended) {
            val prev = tracks
            val prevIds = prev.map { it.id }.toHashSet()
            val freshVisible = appended.filterNot { prevIds.contains(it.id) }
            if (freshVisible.isNotEmpty()) {
                tracks = prev + freshVisible
                // nextOffset never falls behind the rendered count: offset 40 with 20 items and 70
                // rows shown gives 70.
                nextOffset = maxOf(offset + result.items.size, tracks.size)
                hasMoreTracks = result.hasMore
                appendTrackRowsChunked(freshVisible, prev.size)
            } else {
                nextOffset = maxOf(nextOffset, offset + result.items.size)
                hasMoreTracks = result.hasMore
            }
        }

        radioQueueOffset = maxOf(radioQueueOffset, controller.mediaItemCount)
        radioQueueExhausted = false

        if (playAfterAppend) {
            // Playback moves to the item right after the current one, only if appending produced
            // such an item.
            val nextIndex = controller.currentMediaItemIndex + 1
            if (nextIndex in 0 until controller.mediaItemCount) {
                controller.seekTo(nextIndex, 0L)
                controller.prepare()
                controller.playWhenReady = true
                controller.play()
                syncNow()
                syncProgress()
                updateTrackStates()
                preloadNextCoverSoon()
                updateNowPlayingBubble()
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not treated as a load failure.
        throw e
    } catch (e: Throwable) {
        // Loading failed: fall back to warming the radio queue
        Log.w("PlaybackQueue", "Failed to extend playback queue", e)
        if (playAfterAppend) maybeWarmRadioQueue(force = true)
    } finally {
        playbackQueueLoadingMore = false
    }
}
