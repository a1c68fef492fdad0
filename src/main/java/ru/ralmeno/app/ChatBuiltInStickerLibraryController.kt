/*
 * Holds the built-in sticker library state for one signed-in user, fetching it on the given
 * coroutine scope and calling onChanged when the visible state changes. The load method drives the
 * flow: it resets for a non-positive or switched user id, skips work while a fetch runs or shortly
 * after a success, then launches a fetch whose result is applied only if its request token and
 * user still match. The reset method bumps the token and cancels the job so any in-flight response
 * is discarded.
 */
package ru.ralmeno.app

import android.os.SystemClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class ChatBuiltInStickerLibraryController(
    private val scope: CoroutineScope
) {
    private companion object {
        const val MIN_REFRESH_INTERVAL_MS = 60_000L
    }

    var state: ChatStickerLibraryUiState = ChatStickerLibraryUiState.idle()
        private set

    /**
     * Incremented by every new request, reset and user switch; a launched fetch compares its
     * captured value against this to detect that it was superseded.
     */
    private var loadRequestToken: Long = 0L
    private var loadJob: Job? = null
    private var ownerAppUserId: Long = 0L
    /**
     * Zero means no successful load is recorded for the current user.
     */
    private var lastSuccessfulLoadElapsedRealtime: Long = 0L

    fun load(
        ownerAppUserId: Long,
        force: Boolean,
        onChanged: () -> Unit
    ) {
        // A non-positive id is treated as signed out: pending work is cancelled and the state
        // becomes an error with no items.
        if (ownerAppUserId <= 0L) {
            reset()
            state = ChatStickerLibraryUiState.error(
                existing = emptyList(),
                error = "auth_required"
            )
            onChanged.invoke()
            return
        }

        // Switching users invalidates the old request and clears the throttle, so the new user
        // always triggers a fetch.
        if (this.ownerAppUserId != ownerAppUserId) {
            loadRequestToken += 1L
            loadJob?.cancel()
            loadJob = null
            this.ownerAppUserId = ownerAppUserId
            lastSuccessfulLoadElapsedRealtime = 0L
            state = ChatStickerLibraryUiState.idle()
        }

        if (loadJob?.isActive == true) {
            return
        }
        // Example: loaded at elapsed time 100000 and called unforced at 130000 gives 30000 <
        // 60000, so nothing is fetched.
        val shouldSilentlyRefresh =
            !force &&
                state.status == ChatStickerLibraryUiState.Status.LOADED &&
                lastSuccessfulLoadElapsedRealtime > 0L &&
                SystemClock.elapsedRealtime() - lastSuccessfulLoadElapsedRealtime < MIN_REFRESH_INTERVAL_MS
        if (shouldSilentlyRefresh) {
            return
        }

        val requestToken = ++loadRequestToken
        val previousSnapshot = state
        val cachedItems = previousSnapshot.items
        // A silent refresh keeps showing the loaded items without a loading state, and its
        // failures leave the state untouched.
        val isSilentRefresh = !force && previousSnapshot.status == ChatStickerLibraryUiState.Status.LOADED
        if (!isSilentRefresh) {
            state = ChatStickerLibraryUiState.loading(cachedItems)
            onChanged.invoke()
        }
        loadJob = scope.launch {
            try {
                val result = ChatStickerLibraryApiClient.list()
                // Drop responses that belong to a superseded request or a different user.
                if (requestToken != loadRequestToken ||
                    this@ChatBuiltInStickerLibraryController.ownerAppUserId != ownerAppUserId ||
                    ApiClient.cachedUser()?.id != ownerAppUserId
                ) {
                    return@launch
                }
                if (result.ok) {
                    lastSuccessfulLoadElapsedRealtime = SystemClock.elapsedRealtime()
                    val nextState = ChatStickerLibraryUiState.loaded(result.items)
                    // The timestamp is updated either way, but onChanged fires only if the status
                    // or the item list differs.
                    val changed = state.status != ChatStickerLibraryUiState.Status.LOADED || state.items != result.items
                    state = nextState
                    if (changed) {
                        onChanged.invoke()
                    }
                } else if (!isSilentRefresh) {
                    state = ChatStickerLibraryUiState.error(
                        existing = cachedItems,
                        error = result.error.ifBlank { "server_error" }
                    )
                    onChanged.invoke()
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Throwable) {
                if (!isSilentRefresh &&
                    requestToken == loadRequestToken &&
                    this@ChatBuiltInStickerLibraryController.ownerAppUserId == ownerAppUserId
                ) {
                    state = ChatStickerLibraryUiState.error(
                        existing = cachedItems,
                        error = "network_error"
                    )
                    onChanged.invoke()
                }
            } finally {
                // Only the latest request clears the handle, so a stale job finishing late cannot
                // null out a newer job.
                if (requestToken == loadRequestToken) {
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
        state = ChatStickerLibraryUiState.idle()
    }
}
