/*
 * Opens a chat room for the first time by preferring a server snapshot and falling back to locally
 * cached messages when the network is not confirmed online, the fetch times out, or it fails with
 * a transient error. open validates the request and checks the owner, then runs openBounded under
 * the total deadline; the offline path in prepareOffline waits for a pre-sync handoff, then a
 * delete barrier, then reads the cache, in that order. Each slow step runs through awaitDetached
 * in a private scope with its own timeout, so close cancels everything still in flight. The
 * current owner is rechecked after every wait, so a user switch mid-open ends in owner_changed
 * instead of showing another user's messages.
 */
package ru.ralmeno.app

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Two clocks are kept apart: clock gives the wall-clock time stamped into OnlineReady, while
 * elapsedClock only measures the duration reported as elapsedMs.
 */
internal class ChatInitialMessageOpenCoordinator(
    private val passiveSnapshotFetcher: PassiveSnapshotFetcher,
    private val preSyncAwaiter: PreSyncAwaiter,
    private val deleteBarrier: DeleteBarrier,
    private val trustedCacheReader: TrustedCacheReader,
    private val currentOwnerAppUserId: () -> Long,
    private val clock: () -> Long,
    private val timeoutPolicy: TimeoutPolicy = TimeoutPolicy.production(),
    private val elapsedClock: () -> Long = { SystemClock.elapsedRealtime() },
) {
    // When there is no cached user or its id is not positive, the owner lambda returns 0.
    // validateRequest rejects owner ids of 0 or less, so every valid request then fails the owner
    // check.
    constructor(context: Context) : this(
        passiveSnapshotFetcher = object : PassiveSnapshotFetcher {
            override suspend fun fetch(
                request: Request,
            ): ChatPassiveMessageSnapshotApiClient.Result =
                ChatPassiveMessageSnapshotApiClient.fetchForInitialOpen(
                    expectedOwnerAppUserId = request.ownerAppUserId,
                    roomId = request.target.roomId,
                    roomChatId = request.target.roomChatId,
                    aroundMessageId = request.aroundMessageId,
                    resumeUnreadMessageId = request.resumeUnreadMessageId,
                )
        },
        preSyncAwaiter = object : PreSyncAwaiter {
            // The handoff is limited by its own timeout outside TimeoutPolicy and yields null when
            // that timeout expires; prepareOffline goes on after a null just as it does after any
            // result other than owner_changed.
            override suspend fun await(
                request: Request,
            ): ChatActiveSectionPreSyncAwaitResult? =
                withTimeoutOrNull(PRE_SYNC_OPEN_HANDOFF_TIMEOUT_MS) {
                    ChatGlobalMessageNotifier.awaitActiveSectionPreSyncForOpen(
                        appUserId = request.ownerAppUserId,
                        target = request.target,
                    )
                }
        },
        deleteBarrier = object : DeleteBarrier {
            // A new barrier coordinator is built on the application context for each call, so no
            // state is carried between opens.
            override suspend fun await(
                request: Request,
            ): ChatRealtimeDeleteCacheBarrierResult =
                ChatRealtimeDeleteCacheCoordinator(context.applicationContext)
                    .awaitPriorWrites(
                        expectedOwnerAppUserId = request.ownerAppUserId,
                        target = request.target,
                    )
        },
        trustedCacheReader = object : TrustedCacheReader {
            override suspend fun read(
                request: Request,
            ): ChatLocalCacheRenderableSnapshotResult =
                ChatLocalCacheRenderableSnapshotReader(context.applicationContext).read(
                    expectedOwnerAppUserId = request.ownerAppUserId,
                    target = request.target,
                    limit = SNAPSHOT_LIMIT,
                )
        },
        currentOwnerAppUserId = {
            ApiClient.cachedUser()?.id
                ?.takeIf { it > 0L }
                ?: 0L
        },
        clock = System::currentTimeMillis,
    )

    interface PassiveSnapshotFetcher {
        suspend fun fetch(request: Request): ChatPassiveMessageSnapshotApiClient.Result
    }

    interface TrustedCacheReader {
        suspend fun read(request: Request): ChatLocalCacheRenderableSnapshotResult
    }

    interface PreSyncAwaiter {
        suspend fun await(request: Request): ChatActiveSectionPreSyncAwaitResult?
    }

    interface DeleteBarrier {
        suspend fun await(request: Request): ChatRealtimeDeleteCacheBarrierResult
    }

    // Every bound must be positive. totalMs caps the whole open, while the others cap single
    // steps. Adding up the steps can exceed the total: a remote timeout at 8000 ms, plus up to
    // 2500 ms for the handoff, 1500 ms for the barrier and 2000 ms for the cache read, gives 14000
    // ms, which is more than 12000. In that case the total deadline fires first and open reports
    // initial_open_timeout.
    data class TimeoutPolicy(
        val remoteMs: Long,
        val deleteBarrierMs: Long,
        val cacheReadMs: Long,
        val totalMs: Long,
    ) {
        init {
            require(remoteMs > 0L && deleteBarrierMs > 0L && cacheReadMs > 0L && totalMs > 0L)
        }

        companion object {
            fun production(): TimeoutPolicy = TimeoutPolicy(
                remoteMs = 8_000L,
                deleteBarrierMs = 1_500L,
                cacheReadMs = 2_000L,
                totalMs = 12_000L,
            )
        }
    }

    // An aroundMessageId of 0 means there is no anchor message, and resumeUnreadMessageId is
    // accepted only in that case. networkReason is read only when the state is OFFLINE.
    data class Request(
        val ownerAppUserId: Long,
        val target: ChatLocalCacheTarget,
        val networkState: ChatNetworkMonitor.State,
        val aroundMessageId: Long,
        val resumeUnreadMessageId: Long? = null,
        val networkReason: String = "",
    )

    sealed class Result {
        data class OnlineReady(
            val snapshot: ChatAuthoritativeMessageSnapshotApiClient.Snapshot,
            val observedAtEpochMs: Long,
            val aroundMessageId: Long,
        ) : Result()

        data class OfflineReady(
            val messages: List<ChatNativeApiClient.Message>,
            val hasMoreOlder: Boolean,
            val pinnedMessage: ChatNativeApiClient.PinnedMessage?,
            val fallbackReason: String,
            val cacheBarrierReason: String,
            val elapsedMs: Long,
            val aroundMessageId: Long,
        ) : Result()

        data class Rejected(
            val error: String,
            val cacheReason: String = "",
        ) : Result()
    }

    // Because the parent is a SupervisorJob, one failed step does not cancel the scope or the
    // steps still running in it. Cancelling the scope is how close stops all detached work at
    // once.
    private val deadlineJob = SupervisorJob()
    private val deadlineScope = CoroutineScope(deadlineJob + Dispatchers.IO)
    private val closed = AtomicBoolean(false)

    internal suspend fun open(request: Request): Result {
        // A closed coordinator returns before validation, so its callers always get the closed
        // error.
        if (closed.get()) return Result.Rejected(ERROR_COORDINATOR_CLOSED)
        validateRequest(request)?.let(::rejected)?.let { return it }
        if (!isCurrentOwner(request)) return rejected(ERROR_OWNER_CHANGED)
        val startedAt = elapsedClock()
        // Starts from a reason for the case where the total deadline fires before any step has
        // reported one, and is overwritten each time openBounded calls rememberReason.
        var lastKnownReason = if (request.networkState == ChatNetworkMonitor.State.OFFLINE) {
            offlineReason(request)
        } else {
            "initial_open"
        }
        // A null result means either the total deadline passed or close was called; the closed
        // flag tells the two apart. The last reported reason is returned with it, for example
        // delete_barrier_timeout if the open stalled during the cache read.
        return awaitDetached(timeoutPolicy.totalMs) {
            openBounded(request, startedAt) { reason -> lastKnownReason = reason }
        } ?: Result.Rejected(
            error = if (closed.get()) ERROR_COORDINATOR_CLOSED else ERROR_INITIAL_OPEN_TIMEOUT,
            cacheReason = lastKnownReason,
        )
    }

    private suspend fun openBounded(
        request: Request,
        startedAt: Long,
        rememberReason: (String) -> Unit,
    ): Result {
        // Any state other than ONLINE or OFFLINE is handled as unresolved and also goes to the
        // cache.
        if (request.networkState != ChatNetworkMonitor.State.ONLINE) {
            val reason = if (request.networkState == ChatNetworkMonitor.State.OFFLINE) {
                offlineReason(request)
            } else {
                ERROR_UNRESOLVED_NETWORK_STATE
            }
            rememberReason(reason)
            return prepareOffline(request, reason, startedAt, rememberReason)
        }

        val remote = awaitDetached(timeoutPolicy.remoteMs) { passiveSnapshotFetcher.fetch(request) }
        if (remote == null) {
            rememberReason(ERROR_INITIAL_SNAPSHOT_TIMEOUT)
            return prepareOffline(request, ERROR_INITIAL_SNAPSHOT_TIMEOUT, startedAt, rememberReason)
        }
        // The owner is checked again here because the user may have switched while the fetch was
        // running.
        if (!isCurrentOwner(request)) return rejected(ERROR_OWNER_CHANGED)

        return when (remote) {
            is ChatPassiveMessageSnapshotApiClient.Result.Success -> {
                val snapshot = remote.snapshot
                // A snapshot for a different owner or room, or one that lacks the requested
                // anchor, is treated as a contract error and is not used.
                if (!isExpectedSnapshot(request, snapshot)) {
                    rejected(ERROR_INVALID_PASSIVE_CONTRACT)
                } else {
                    Result.OnlineReady(
                        snapshot = snapshot,
                        observedAtEpochMs = clock().coerceAtLeast(1L),
                        aroundMessageId = request.aroundMessageId,
                    )
                }
            }
            is ChatPassiveMessageSnapshotApiClient.Result.Failure -> {
                val error = remote.error.ifBlank { ERROR_INVALID_PASSIVE_CONTRACT }
                rememberReason(error)
                // Transient errors fall back to the cache and carry the remote error as
                // fallbackReason; any other error ends the open.
                if (isTransient(error)) {
                    prepareOffline(request, error, startedAt, rememberReason)
                } else {
                    rejected(error)
                }
            }
        }
    }

    private suspend fun prepareOffline(
        request: Request,
        originalFailure: String,
        startedAt: Long,
        rememberReason: (String) -> Unit,
    ): Result {
        // This wait is not wrapped in awaitDetached; only the total deadline limits it. Of the
        // handoff results, only an owner_changed rejection stops the open.
        val handoff = preSyncAwaiter.await(request)
        if (!isCurrentOwner(request)) return rejected(ERROR_OWNER_CHANGED)
        if (handoff is ChatActiveSectionPreSyncAwaitResult.Rejected &&
            handoff.error == ERROR_OWNER_CHANGED
        ) {
            return rejected(ERROR_OWNER_CHANGED)
        }

        // A barrier timeout or cache_barrier_failed still lets the cache be read and is recorded
        // as cacheBarrierReason, while any other barrier rejection ends the open.
        val barrier = awaitDetached(timeoutPolicy.deleteBarrierMs) { deleteBarrier.await(request) }
        val barrierReason = when (barrier) {
            null -> {
                rememberReason(ERROR_DELETE_BARRIER_TIMEOUT)
                ERROR_DELETE_BARRIER_TIMEOUT
            }
            ChatRealtimeDeleteCacheBarrierResult.Passed -> "passed"
            is ChatRealtimeDeleteCacheBarrierResult.Rejected -> when (barrier.error) {
                ERROR_OWNER_CHANGED ->
                    return rejected(ERROR_OWNER_CHANGED)
                ERROR_CACHE_BARRIER_FAILED ->
                    barrier.error
                else -> return rejected(barrier.error)
            }
        }
        if (!isCurrentOwner(request)) return rejected(ERROR_OWNER_CHANGED)

        // When the cache read times out, the result keeps the original failure as error and uses
        // cache_read_timeout as cacheReason.
        val cached = awaitDetached(timeoutPolicy.cacheReadMs) { trustedCacheReader.read(request) }
            ?: return Result.Rejected(originalFailure, ERROR_CACHE_READ_TIMEOUT)
        if (!isCurrentOwner(request)) return rejected(ERROR_OWNER_CHANGED)
        return when (cached) {
            is ChatLocalCacheRenderableSnapshotResult.Available ->
                if (isCurrentOwner(request)) {
                    Result.OfflineReady(
                        messages = cached.messages,
                        hasMoreOlder = cached.hasMoreOlder,
                        pinnedMessage = cached.pinnedMessage,
                        fallbackReason = originalFailure,
                        cacheBarrierReason = barrierReason,
                        elapsedMs = (elapsedClock() - startedAt).coerceAtLeast(0L),
                        aroundMessageId = request.aroundMessageId,
                    )
                } else {
                    rejected(ERROR_OWNER_CHANGED)
                }
            is ChatLocalCacheRenderableSnapshotResult.Unavailable ->
                if (cached.reason == ERROR_OWNER_CHANGED ||
                    !isCurrentOwner(request)
                ) {
                    rejected(ERROR_OWNER_CHANGED)
                } else {
                    Result.Rejected(originalFailure, cached.reason)
                }
        }
    }

    // Rules are checked in order, and the first one that fails sets the error. For example, around
    // 5 with resume 3 gives bad_resume_combination, but around 5 with resume -1 gives
    // bad_resume_unread_message_id.
    private fun validateRequest(request: Request): String? = when {
        request.ownerAppUserId <= 0L -> ERROR_BAD_OWNER
        // The target must pass its own validation and belong to the same owner as the request.
        !request.target.validate() || request.target.ownerAppUserId != request.ownerAppUserId ->
            ERROR_INVALID_TARGET
        request.aroundMessageId < 0L -> ERROR_BAD_AROUND_MESSAGE_ID
        request.resumeUnreadMessageId != null && request.resumeUnreadMessageId < 0L ->
            ERROR_BAD_RESUME_UNREAD_MESSAGE_ID
        request.aroundMessageId > 0L && request.resumeUnreadMessageId != null ->
            ERROR_BAD_RESUME_COMBINATION
        else -> null
    }

    private fun isExpectedSnapshot(
        request: Request,
        snapshot: ChatAuthoritativeMessageSnapshotApiClient.Snapshot,
    ): Boolean {
        if (snapshot.ownerAppUserId != request.ownerAppUserId ||
            snapshot.roomId != request.target.roomId ||
            snapshot.roomChatId != request.target.roomChatId
        ) {
            return false
        }
        // This check applies only when an anchor was requested; with around 0, any set of messages
        // for the right room is accepted.
        if (request.aroundMessageId > 0L &&
            snapshot.messages.none { it.id == request.aroundMessageId }
        ) {
            return false
        }
        return true
    }

    private fun isCurrentOwner(request: Request): Boolean =
        currentOwnerAppUserId() == request.ownerAppUserId

    // These network reasons mean offline was not confirmed, so they are reported as unresolved
    // instead of network_offline.
    private fun offlineReason(request: Request): String = when (request.networkReason) {
        "resolution_timeout_fallback",
        "service_unavailable",
        "transport_failure",
        "probe_confirmation" -> ERROR_UNRESOLVED_NETWORK_STATE
        else -> ERROR_NETWORK_OFFLINE
    }

    // A blank error is replaced so that every rejection carries a non-empty code.
    private fun rejected(error: String): Result.Rejected =
        Result.Rejected(error.ifBlank { ERROR_INVALID_PASSIVE_CONTRACT })

    internal fun close() {
        // compareAndSet makes close idempotent: only the first call cancels the scope.
        if (closed.compareAndSet(false, true)) {
            deadlineScope.cancel()
        }
    }

    // Runs the block in the coordinator's own scope; null means timeout or a closed coordinator.
    private suspend fun <T> awaitDetached(timeoutMs: Long, block: suspend () -> T): T? {
        if (closed.get()) return null
        // The block runs in deadlineScope instead of as a child of the caller, so the caller's
        // cancellation does not reach it on its own; both cancel calls below stop it explicitly.
        val deferred = deadlineScope.async { block() }
        return try {
            // On timeout, the abandoned work is cancelled instead of being left to run in the
            // scope.
            withTimeoutOrNull(timeoutMs) { deferred.await() }.also { result ->
                if (result == null) deferred.cancel()
            }
        } catch (cancellation: CancellationException) {
            deferred.cancel()
            // If close cancelled the scope, await throws here and the result becomes null like a
            // timeout. Otherwise the cancellation came from the caller and is rethrown.
            if (closed.get()) null else throw cancellation
        }
    }

    companion object {
        private const val SNAPSHOT_LIMIT = 50
        /**
         * This bound applies only to the Android pre-sync handoff and is not part of
         * TimeoutPolicy.
         */
        private const val PRE_SYNC_OPEN_HANDOFF_TIMEOUT_MS = 2_500L
        private const val ERROR_COORDINATOR_CLOSED = "initial_open_coordinator_closed"
        private const val ERROR_INITIAL_OPEN_TIMEOUT = "initial_open_timeout"
        private const val ERROR_INITIAL_SNAPSHOT_TIMEOUT = "initial_snapshot_timeout"
        private const val ERROR_BAD_OWNER = "bad_owner"
        private const val ERROR_INVALID_TARGET = "invalid_target"
        private const val ERROR_BAD_AROUND_MESSAGE_ID = "bad_around_message_id"
        private const val ERROR_BAD_RESUME_UNREAD_MESSAGE_ID =
            "bad_resume_unread_message_id"
        private const val ERROR_BAD_RESUME_COMBINATION = "bad_resume_combination"
        private const val ERROR_OWNER_CHANGED = "owner_changed"
        private const val ERROR_NETWORK_OFFLINE = "network_offline"
        private const val ERROR_UNRESOLVED_NETWORK_STATE = "unresolved_network_state"
        private const val ERROR_INVALID_PASSIVE_CONTRACT =
            "invalid_passive_message_snapshot_contract"
        private const val ERROR_DELETE_BARRIER_TIMEOUT = "delete_barrier_timeout"
        private const val ERROR_CACHE_READ_TIMEOUT = "cache_read_timeout"
        private const val ERROR_CACHE_BARRIER_FAILED = "cache_barrier_failed"
        private val TRANSIENT_ERRORS = setOf(
            "server_error",
            "empty_response",
            "invalid_json",
            "response_too_large",
            "mobile_api_not_installed",
            "passive_schema_unavailable",
            "chat_token_error",
        )

        /**
         * An error is transient if it is a network error, either exactly or by the _network_error
         * suffix, or if it is in the fixed set. For example, sync_network_error and
         * chat_token_error count as transient, while forbidden does not and is rejected.
         */
        internal fun isTransient(error: String): Boolean =
            error == "network_error" ||
                error == "chat_token_network_error" ||
                error.endsWith("_network_error") ||
                error in TRANSIENT_ERRORS
    }
}
