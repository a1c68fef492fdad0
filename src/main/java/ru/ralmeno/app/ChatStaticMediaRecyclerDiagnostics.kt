package ru.ralmeno.app

import android.os.SystemClock
import android.util.Log
import java.util.TreeMap

/**
 * Counters of the chat media pipeline (memory and disk hits, downloads, prepare and commit
 * steps, warm-up, posters, previews). They cost a map update each; a summary goes to the log at
 * most every SUMMARY_INTERVAL_MS while media activity goes on, which is enough to see from a
 * device log where a scroll spent its loads.
 */
class ChatStaticMediaRecyclerDiagnostics internal constructor(
    private val enabled: Boolean = ChatStaticMediaRecyclerDiagnosticsProductionGate.isRuntimeEnabled(false),
    private val elapsedClock: () -> Long = { SystemClock.elapsedRealtime() }
) {
    private val lock = Any()
    private val counters = TreeMap<String, Long>()
    private val gauges = TreeMap<String, Long>()
    // Downloads started and not yet finished, per owner and URL; a leak shows as a growing count.
    private val networkInFlight = HashMap<String, Int>()
    private var lastSummaryAtMs = 0L

    fun recordDirectionalWarmupPlan(direction: String, planned: Int, active: Int) {
        count("warmup_plan_$direction")
        gauge("warmup_planned", planned.toLong())
        gauge("warmup_active", active.toLong())
    }

    fun recordDirectionalWarmupMotionSuppressed() = count("warmup_motion_suppressed")

    fun recordDirectionalWarmupLaunch(kind: String, quality: String) = count("warmup_launch_${kind}_$quality")

    fun recordDirectionalWarmupActive(active: Int) = gauge("warmup_active", active.toLong())

    fun recordDirectionalWarmupResult(kind: String, quality: String, ready: Boolean) =
        count("warmup_${if (ready) "ready" else "miss"}_${kind}_$quality")

    fun recordBitmapMemoryHit() = count("bitmap_memory_hit")

    fun recordBitmapSingleFlightJoin() = count("bitmap_single_flight_join")

    fun recordDownloadSingleFlightJoin() = count("download_single_flight_join")

    fun recordLocalFileHit() = count("local_file_hit")

    fun recordDiskCacheHit() = count("disk_cache_hit")

    fun recordNetworkStart(ownerAppUserId: Long, url: String) {
        if (!enabled) return
        val inFlight = synchronized(lock) {
            val key = "$ownerAppUserId:$url"
            networkInFlight[key] = (networkInFlight[key] ?: 0) + 1
            networkInFlight.values.sum()
        }
        count("network_start")
        gauge("network_in_flight", inFlight.toLong())
    }

    fun recordNetworkResult(ownerAppUserId: Long, url: String, success: Boolean) {
        if (!enabled) return
        val inFlight = synchronized(lock) {
            val key = "$ownerAppUserId:$url"
            val left = (networkInFlight[key] ?: 0) - 1
            if (left > 0) networkInFlight[key] = left else networkInFlight.remove(key)
            networkInFlight.values.sum()
        }
        count(if (success) "network_ok" else "network_failed")
        gauge("network_in_flight", inFlight.toLong())
    }

    fun recordNetworkCooldownWait(ownerAppUserId: Long, normalizedUrl: String, waitMs: Long) {
        count("network_cooldown_wait")
        add("network_cooldown_wait_ms", waitMs.coerceAtLeast(0L))
    }

    fun recordVideoGifPosterVisibleFrameSelected(timeUs: Long) = count("poster_visible_frame_later_sample")

    fun recordVideoGifPosterBlackFrameRejected(timeUs: Long) = count("poster_black_frame_rejected")

    fun recordVideoGifPosterResult(success: Boolean) = count(if (success) "poster_ok" else "poster_failed")

    fun recordCoordinatorEnqueue(replaced: Boolean) =
        count(if (replaced) "coordinator_enqueue_replaced" else "coordinator_enqueue")

    fun recordCoordinatorRetire(count: Int) = add("coordinator_retired", count.toLong())

    fun recordCoordinatorSnapshot(pending: Int, deferred: Int, prefetching: Int, preparing: Int) {
        gauge("coordinator_pending", pending.toLong())
        gauge("coordinator_deferred", deferred.toLong())
        gauge("coordinator_prefetching", prefetching.toLong())
        gauge("coordinator_preparing", preparing.toLong())
    }

    fun recordAnimatedMotionPrepareHold() = count("animated_motion_prepare_hold")

    fun recordAnimatedIdleGracePrepareHold() = count("animated_idle_grace_prepare_hold")

    fun recordPreparedCommitDedup() = count("prepared_commit_dedup")

    fun recordPrefetchLaunch() = count("prefetch_launch")

    fun recordPrefetchResult(prefetched: Boolean) = count(if (prefetched) "prefetch_ok" else "prefetch_failed")

    fun recordPrepareLaunch() = count("prepare_launch")

    fun recordPrepareResult(success: Boolean) = count(if (success) "prepare_ok" else "prepare_failed")

    fun recordCommitImmediate() = count("commit_immediate")

    fun recordCommitDeferred() = count("commit_deferred")

    fun recordCommitFlushed() = count("commit_flushed")

    fun recordCommitDropped() = count("commit_dropped")

    fun recordVisualRetentionStore() = count("visual_retention_store")

    fun recordVisualPreviewStore() = count("visual_preview_store")

    fun recordAnimatedPreviewResult(stored: Boolean) =
        count(if (stored) "animated_preview_stored" else "animated_preview_missing")

    fun recordAnimatedColdPreviewResult(stored: Boolean) =
        count(if (stored) "animated_cold_preview_stored" else "animated_cold_preview_missing")

    fun recordAnimatedColdPreviewLate() = count("animated_cold_preview_late")

    fun recordAnimatedColdPreviewDisplayed() = count("animated_cold_preview_displayed")

    private fun count(name: String) = add(name, 1L)

    private fun add(name: String, delta: Long) {
        if (!enabled) return
        val summary = synchronized(lock) {
            counters[name] = (counters[name] ?: 0L) + delta
            summaryIfDueLocked()
        }
        summary?.let { Log.d(TAG, it) }
    }

    private fun gauge(name: String, value: Long) {
        if (!enabled) return
        synchronized(lock) { gauges[name] = value }
    }

    private fun summaryIfDueLocked(): String? {
        val now = elapsedClock()
        if (lastSummaryAtMs != 0L && now - lastSummaryAtMs < SUMMARY_INTERVAL_MS) return null
        lastSummaryAtMs = now
        return "counters=$counters gauges=$gauges"
    }

    private companion object {
        const val TAG = "ChatMediaRecyclerDiag"
        const val SUMMARY_INTERVAL_MS = 15_000L
    }
}
