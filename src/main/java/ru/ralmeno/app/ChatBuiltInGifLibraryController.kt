/*
 * Loads the GIF library list for one signed-in user on the given scope, exposes the result as
 * state and calls onChanged after each visible change. A request token is bumped on each new
 * request, user switch and reset, so late responses from superseded coroutines are dropped. After
 * a success, non-forced refreshes are throttled to one per minute. When a list is already loaded
 * they run silently, with no loading or error states.
 */
package ru.ralmeno.app

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ChatBuiltInGifLibraryController(
    private val scope: CoroutineScope
) {
    var state: ChatGifLibraryUiState = ChatGifLibraryUiState.idle()
        private set

    private var ownerAppUserId: Long = 0L
    private var loadJob: Job? = null

    /**
     * Token example: a request holding 3 is running when the user changes, the token becomes 4 and
     * the job is cancelled, so its result checks and its finally block no longer match.
     */
    private var loadRequestToken: Long = 0L
    private var lastSuccessfulLoadElapsedRealtime: Long = 0L

    fun load(ownerAppUserId: Long, force: Boolean, onChanged: () -> Unit) {
        if (ownerAppUserId <= 0L) {
            reset()
            state = ChatGifLibraryUiState.error(emptyList(), "auth_required")
            onChanged()
            return
        }
        // Switching users cancels the old request and drops the previous user's state and throttle
        // timestamp.
        if (this.ownerAppUserId != ownerAppUserId) {
            loadRequestToken += 1L
            loadJob?.cancel()
            loadJob = null
            this.ownerAppUserId = ownerAppUserId
            lastSuccessfulLoadElapsedRealtime = 0L
            state = ChatGifLibraryUiState.idle()
        }
        // An in-flight request for the same user absorbs repeated calls, even forced ones.
        if (loadJob?.isActive == true) {
            return
        }
        // Example: a success at 100000 ms and a call at 130000 ms differ by 30000, which is under
        // the 60000 limit, so the call returns without loading.
        if (!force &&
            state.status == ChatGifLibraryUiState.Status.LOADED &&
            lastSuccessfulLoadElapsedRealtime > 0L &&
            SystemClock.elapsedRealtime() - lastSuccessfulLoadElapsedRealtime < MIN_REFRESH_INTERVAL_MS
        ) {
            return
        }

        loadRequestToken += 1L
        val token = loadRequestToken
        val snapshotBeforeRefresh = state
        // A refresh of an already loaded list keeps the current items visible and hides errors
        val silentRefresh = !force && snapshotBeforeRefresh.status == ChatGifLibraryUiState.Status.LOADED
        if (!silentRefresh) {
            state = ChatGifLibraryUiState.loading(snapshotBeforeRefresh.items)
            onChanged()
        }

        loadJob = scope.launch {
            try {
                val result = ChatGifLibraryApiClient.list()
                // Ignore responses that belong to an outdated request or another user
                if (token != loadRequestToken) {
                    return@launch
                }
                if (this@ChatBuiltInGifLibraryController.ownerAppUserId != ownerAppUserId) {
                    return@launch
                }
                val cachedUser = ApiClient.cachedUser()
                if (cachedUser?.id != ownerAppUserId) {
                    return@launch
                }
                if (!result.ok) {
                    if (silentRefresh) {
                        return@launch
                    }
                    state = ChatGifLibraryUiState.error(
                        snapshotBeforeRefresh.items,
                        result.error.ifBlank { "server_error" }
                    )
                    onChanged()
                    return@launch
                }
                lastSuccessfulLoadElapsedRealtime = SystemClock.elapsedRealtime()
                val nextState = ChatGifLibraryUiState.loaded(result.items)
                // Computed before state is replaced, so a silent refresh that returns equal items
                // does not call onChanged.
                val changed = state.status != ChatGifLibraryUiState.Status.LOADED ||
                    state.items != result.items
                state = nextState
                if (changed) {
                    onChanged()
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Throwable) {
                if (!silentRefresh && token == loadRequestToken && this@ChatBuiltInGifLibraryController.ownerAppUserId == ownerAppUserId) {
                    state = ChatGifLibraryUiState.error(snapshotBeforeRefresh.items, "network_error")
                    onChanged()
                }
            } finally {
                // Only the current request clears loadJob, so a superseded job that finishes late
                // cannot drop the handle of a newer one.
                if (token == loadRequestToken) {
                    loadJob = null
                }
            }
        }
    }

    fun reset() {
        loadRequestToken += 1L
        loadJob?.cancel()
        loadJob = null
        ownerAppUserId = 0L
        lastSuccessfulLoadElapsedRealtime = 0L
        state = ChatGifLibraryUiState.idle()
    }

    private companion object {
        const val MIN_REFRESH_INTERVAL_MS = 60_000L
    }
}
