/*
 * Sends chat-presence heartbeats for the current owner, room and chat-layer visibility, keeping
 * all mutable state on the main thread through a main-immediate scope. update() applies a
 * snapshot, bumps a generation counter and calls schedule(), which starts a delayed job that sends
 * only if it is still the current job and its generation still matches. Only one request runs at a
 * time; a send attempted mid-flight sets a pending flag so the completion handler reschedules with
 * the short minimum delay instead of the periodic one. close() cancels both jobs and the scope,
 * after which every entry point returns early.
 */
package ru.ralmeno.app

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import java.util.concurrent.CancellationException

import kotlin.ranges.coerceAtLeast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

internal class ChatPresenceHeartbeat(
    private val sender: suspend (Long, Long, Boolean) -> ChatPresenceApiClient.Result =
        ChatPresenceApiClient::heartbeat,
    private val elapsedRealtimeMs: () -> Long = { SystemClock.elapsedRealtime() },
    private val heartbeatIntervalMs: Long = HEARTBEAT_INTERVAL_MS,
    private val targetChangeMinIntervalMs: Long = TARGET_CHANGE_MIN_INTERVAL_MS
) : AutoCloseable {
    companion object {
        const val HEARTBEAT_INTERVAL_MS: Long = 30_000L
        const val HEARTBEAT_JITTER_PERCENT: Long = 10L
        const val TARGET_CHANGE_MIN_INTERVAL_MS: Long = 2_500L
    }

    init {
        require(heartbeatIntervalMs > 0)
        // Keeps the throttle delay from ever exceeding the heartbeat period.
        require(targetChangeMinIntervalMs in 0..heartbeatIntervalMs)
    }

    // SupervisorJob keeps one failing child from cancelling the scope and later jobs.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var ownerAppUserId: Long = 0L
    private var foreground: Boolean = false
    private var roomId: Long = 0L
    private var chatLayerVisible: Boolean = false
    // Bumped on every update; a scheduled job holding an older value skips sending.
    private var generation: Long = 0L
    private var closed: Boolean = false
    // Zero means no attempt yet, and the delay helpers treat any value at or below zero that way.
    private var lastAttemptAtMs: Long = 0L
    private var scheduledJob: Job? = null
    private var requestJob: Job? = null
    private var requestInFlight: Boolean = false
    // Set when a send is requested while another request runs, so completion reschedules promptly.
    private var pendingAfterFlight: Boolean = false

    fun update(expectedOwnerAppUserId: Long, snapshot: ChatForegroundState.Snapshot) {
        scope.launch {
            if (closed) return@launch
            // A non-positive id becomes 0 (no owner), which also forces foreground, visibility and
            // room to false or 0.
            val nextOwner = expectedOwnerAppUserId.takeIf { it > 0L } ?: 0L
            val nextForeground = nextOwner > 0L && snapshot.appInForeground
            val nextChatLayerVisible = nextForeground && snapshot.chatLayerVisible
            val nextRoomId = if (nextChatLayerVisible) snapshot.activeRoomId.coerceAtLeast(0L) else 0L
            val ownerChanged = ownerAppUserId != nextOwner
            val targetChanged = roomId != nextRoomId || chatLayerVisible != nextChatLayerVisible
            ownerAppUserId = nextOwner
            foreground = nextForeground
            roomId = nextRoomId
            chatLayerVisible = nextChatLayerVisible
            generation += 1L

            // Going to background drops jobs and in-flight flags but keeps lastAttemptAtMs, so
            // throttling still applies on return.
            if (!foreground) {
                scheduledJob?.cancel()
                scheduledJob = null
                requestJob?.cancel()
                requestJob = null
                requestInFlight = false
                pendingAfterFlight = false
                return@launch
            }

            val now = elapsedRealtimeMs()
            val elapsedSinceAttempt = now - lastAttemptAtMs
            val periodicInterval = periodicIntervalMs(nextOwner, nextRoomId)
            // Example: room changed 1000 ms after the last attempt gives a delay of 2500 - 1000 =
            // 1500 ms; nothing changed 10 s after an attempt with a 31 s period gives 21 s.
            val immediateLikeUpdate =
                ownerChanged || targetChanged || lastAttemptAtMs <= 0L || elapsedSinceAttempt >= periodicInterval
            schedule(
                if (immediateLikeUpdate) {
                    minDelayAfterRecentAttempt(elapsedSinceAttempt)
                } else {
                    periodicInterval - elapsedSinceAttempt
                }
            )
        }
    }

    // A negative elapsed time or no prior attempt yields 0, meaning send at once.
    private fun minDelayAfterRecentAttempt(elapsedSinceAttempt: Long): Long =
        if (
            lastAttemptAtMs > 0L &&
            elapsedSinceAttempt >= 0L &&
            elapsedSinceAttempt < targetChangeMinIntervalMs
        ) {
            targetChangeMinIntervalMs - elapsedSinceAttempt
        } else {
            0L
        }

    private fun periodicIntervalMs(owner: Long, targetRoomId: Long): Long {
        // With defaults this is 30000 * 10 / 100 = 3000, so the interval lies in 30000..33000 ms.
        val maxJitterMs = (heartbeatIntervalMs * HEARTBEAT_JITTER_PERCENT / 100L).coerceAtLeast(0L)
        if (maxJitterMs <= 0L) return heartbeatIntervalMs
        // The jitter depends only on owner and room, so the same pair always gets the same period.
        val mixed = owner * 1_103_515_245L xor targetRoomId * 12_345L xor (owner ushr 17)
        // Clearing the sign bit keeps the remainder below non-negative.
        val stablePositive = mixed and Long.MAX_VALUE
        return heartbeatIntervalMs + stablePositive % (maxJitterMs + 1L)
    }

    private fun remainingPeriodicDelayMs(owner: Long, targetRoomId: Long): Long {
        val elapsedSinceAttempt = elapsedRealtimeMs() - lastAttemptAtMs
        // A backwards clock or no prior attempt falls back to a full period.
        if (lastAttemptAtMs <= 0L || elapsedSinceAttempt < 0L) {
            return periodicIntervalMs(owner, targetRoomId)
        }
        return (periodicIntervalMs(owner, targetRoomId) - elapsedSinceAttempt).coerceAtLeast(0L)
    }

    private fun schedule(delayMs: Long) {
        if (closed || !foreground || ownerAppUserId <= 0L) return
        scheduledJob?.cancel()
        val expectedGeneration = generation
        launchIdentityTrackedMainJob(
            scope = scope,
            mainHandler = mainHandler,
            currentJob = { scheduledJob },
            setJob = { scheduledJob = it },
            isClosed = { closed }
        ) {
            delay(delayMs.coerceAtLeast(0L))
            // A job that was replaced by a later schedule() exits without sending.
            if (scheduledJob !== coroutineContext.job || closed || !foreground || ownerAppUserId <= 0L) {
                return@launchIdentityTrackedMainJob
            }
            if (expectedGeneration != generation) return@launchIdentityTrackedMainJob
            sendHeartbeat(expectedGeneration)
        }
    }

    private fun sendHeartbeat(expectedGeneration: Long) {
        if (requestInFlight) {
            pendingAfterFlight = true
            return
        }
        val owner = ownerAppUserId
        val targetRoomId = roomId
        val targetChatLayerVisible = chatLayerVisible
        if (owner <= 0L || !foreground || closed) return

        requestInFlight = true
        // Stamped before the request starts, so throttling and the next period count from the
        // attempt whether it succeeds or fails.
        lastAttemptAtMs = elapsedRealtimeMs()
        launchIdentityTrackedMainJob(
            scope = scope,
            mainHandler = mainHandler,
            currentJob = { requestJob },
            setJob = { requestJob = it },
            isClosed = { closed }
        ) {
            try {
                sender(owner, targetRoomId, targetChatLayerVisible)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // A failed heartbeat is ignored; scheduling continues below.
            }
            // A request superseded by a newer one must not touch the shared flags.
            if (requestJob !== coroutineContext.job) return@launchIdentityTrackedMainJob
            requestInFlight = false
            if (closed || !foreground || ownerAppUserId != owner) return@launchIdentityTrackedMainJob
            // A generation change means the state sent may be stale, so it is resent soon rather
            // than after a full period.
            val shouldRunPending = pendingAfterFlight || expectedGeneration != generation
            pendingAfterFlight = false
            if (shouldRunPending) {
                schedule(minDelayAfterRecentAttempt(elapsedRealtimeMs() - lastAttemptAtMs))
            } else {
                schedule(remainingPeriodicDelayMs(owner, targetRoomId))
            }
        }
    }

    override fun close() {
        // Repeated calls are harmless.
        if (closed) return
        closed = true
        scheduledJob?.cancel()
        requestJob?.cancel()
        scheduledJob = null
        requestJob = null
        requestInFlight = false
        pendingAfterFlight = false
        scope.cancel()
    }
}
