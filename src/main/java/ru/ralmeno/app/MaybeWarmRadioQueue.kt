/*
 * Appends up to 18 tracks to the player queue. It tries the primary section first, then fallback
 * sections, and stops at the first attempt that yields tracks to add. It writes shared activity
 * state: the radio offset and the fallback and exhausted flags. The loading flag is cleared on
 * every exit.
 */
package ru.ralmeno.app

import androidx.media3.session.MediaController
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun MainActivity.maybeWarmRadioQueue(
    primarySection: String,
    primaryOffset: Int,
    controller: MediaController,
    forceStartAfterEnded: Boolean,
    currentId: Long?,
    existingIds: HashSet<Long>
) {
    try {
        val attempts = mutableListOf<MainActivity.RadioQueueAttempt>()
        // Only the primary attempt uses the caller's offset and genres. Fallback attempts start at
        // offset 0 with no genre filter.
        attempts += MainActivity.RadioQueueAttempt(primarySection, primaryOffset, radioQueueGenres, allowReplay = false, isPrimary = true)
        // For example, a primary of "popular" gives popular, new, then popular and new with
        // replay, because the second popular fallback is skipped.
        if (primarySection != "popular") attempts += MainActivity.RadioQueueAttempt("popular", 0, emptyList(), allowReplay = false, isPrimary = false)
        if (primarySection != "new") attempts += MainActivity.RadioQueueAttempt("new", 0, emptyList(), allowReplay = false, isPrimary = false)
        attempts += MainActivity.RadioQueueAttempt("popular", 0, emptyList(), allowReplay = true, isPrimary = false)
        attempts += MainActivity.RadioQueueAttempt("new", 0, emptyList(), allowReplay = true, isPrimary = false)

        var appended = false
        for (attempt in attempts) {
            val page = ApiClient.loadTracks(attempt.section, 18, attempt.offset, attempt.genres)
            if (page.error.isNotBlank()) continue

            if (attempt.isPrimary) {
                // The offset advances even when every item is filtered out, so the next call pages
                // past those tracks.
                radioQueueOffset = attempt.offset + page.items.size
            }

            val candidates = if (attempt.allowReplay) {
                // Replay attempts may re-add tracks that are already queued; only the current
                // track is excluded.
                page.items.filter { it.id != currentId }
            } else {
                page.items.filterNot { existingIds.contains(it.id) }
            }
            if (candidates.isEmpty()) continue

            controller.addMediaItems(candidates.map { toMediaItem(it, attempt.section) })
            preloadTrackCoversSoon(candidates.take(pageSize))
            preloadNextCoverSoon()
            appended = true
            // The fallback flag is set for any non-primary or replay result.
            radioQueueFallbackUsed = !attempt.isPrimary || attempt.allowReplay
            radioQueueExhausted = false
            if (forceStartAfterEnded) {
                startRadioNextAfterAppend(controller)
            }
            break
        }

        if (!appended) {
            radioQueueExhausted = true
        }
    } catch (e: Throwable) {
        // Cancellation is rethrown. Any other error is dropped and leaves the exhausted flag as it
        // was.
        if (e is CancellationException) throw e
    } finally {
        radioQueueLoading = false
    }
}
