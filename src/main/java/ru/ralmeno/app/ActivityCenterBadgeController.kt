/*
 * Keeps the activity-center badge count for the current owner and reports every change to a single
 * listener. refresh runs the network count on the given scope and tags each job with a generation
 * number, so a result is applied only if that number and the owner are unchanged. Snapshots and
 * dismiss results from local actions cancel any running or queued refresh for the same owner and
 * apply their own count. They then start a new refresh. A refresh asked for while one is already
 * running for the same owner is queued once and started again from the job's finally block.
 */
package ru.ralmeno.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ActivityCenterBadgeController(
    private val scope: CoroutineScope,
    private val ownerProvider: () -> Long = { ApiClient.cachedUser()?.id?.takeIf { it > 0L } ?: 0L }
) {
    fun interface Listener {
        fun onActivityCenterCountChanged(count: Int)
    }

    private var listener: Listener? = null
    private var refreshJob: Job? = null
    // Raised whenever a running job must be ignored. A job applies its result and clears the
    // shared fields only while this still equals the value it captured at launch.
    private var refreshGeneration: Long = 0L
    private var refreshJobOwnerAppUserId: Long = 0L
    // Set to the owner when a refresh for that owner arrives during a running job, so any number
    // of such calls runs just one follow-up.
    private var pendingRefreshOwnerAppUserId: Long = 0L
    private var currentCount: Int = 0
    private var currentOwnerAppUserId: Long = 0L

    fun setListener(value: Listener?) {
        listener = value
        // A new listener gets the stored count at once, or 0 if that count belongs to another
        // owner or nobody.
        value?.onActivityCenterCountChanged(visibleCountForCurrentOwner())
    }

    fun refresh() {
        val owner = ownerProvider()
        if (owner <= 0L) {
            resetCount()
            return
        }
        if (refreshJob?.isActive == true) {
            if (refreshJobOwnerAppUserId == owner) {
                pendingRefreshOwnerAppUserId = owner
                return
            }
            // The owner changed during the fetch. Raising the generation makes the old job drop
            // its result and skip its finally cleanup, so it cannot wipe the new job's fields.
            refreshGeneration++
            refreshJob?.cancel()
        }
        pendingRefreshOwnerAppUserId = 0L

        val generation = ++refreshGeneration
        refreshJobOwnerAppUserId = owner
        refreshJob = scope.launch {
            try {
                val result = ActivityCenterApi.count()
                if (refreshGeneration != generation || ownerProvider() != owner || !result.ok) return@launch
                applyAuthoritativeCount(owner, result.activityCount)
            } finally {
                // For example, a job launched with generation 3 that ends after a cancel raised
                // the counter to 4 leaves every field alone.
                if (refreshGeneration == generation) {
                    refreshJob = null
                    refreshJobOwnerAppUserId = 0L
                    val needsAnotherRefresh = pendingRefreshOwnerAppUserId == owner && ownerProvider() == owner
                    pendingRefreshOwnerAppUserId = 0L
                    if (needsAnotherRefresh) refresh()
                }
            }
        }
    }

    fun applySnapshot(ownerAppUserId: Long, activityCount: Int) {
        if (ownerAppUserId <= 0L || ownerProvider() != ownerAppUserId) return
        val hadConcurrentRefresh = cancelConcurrentRefresh(ownerAppUserId)
        applyAuthoritativeCount(ownerAppUserId, activityCount)
        // A refresh that began before this newer snapshot may carry an older authoritative count.
        if (hadConcurrentRefresh) refresh()
    }

    fun applyDismissResult(ownerAppUserId: Long, activityCount: Int?) {
        if (ownerAppUserId <= 0L || ownerProvider() != ownerAppUserId) return
        val hadConcurrentRefresh = cancelConcurrentRefresh(ownerAppUserId)
        if (activityCount != null && activityCount >= 0) {
            applyAuthoritativeCount(ownerAppUserId, activityCount)
        } else if (currentOwnerAppUserId == ownerAppUserId) {
            // With no usable server count, subtract one locally, never below 0, and only when the
            // stored count belongs to this owner.
            currentCount = (currentCount - 1).coerceAtLeast(0)
            listener?.onActivityCenterCountChanged(currentCount)
        }
        // Replay any mutation a stale refresh may have missed; ownership is still guaranteed above.
        if (hadConcurrentRefresh) refresh()
    }

    fun clear() {
        refreshGeneration++
        refreshJob?.cancel()
        refreshJob = null
        refreshJobOwnerAppUserId = 0L
        pendingRefreshOwnerAppUserId = 0L
        listener = null
        currentOwnerAppUserId = 0L
        currentCount = 0
    }

    /**
     * Local badge mutations are newer user actions. A network response started before those
     * mutations may be authoritative for a previous instant but stale for the current instant,
     * so it must be discarded.
     */
    private fun cancelConcurrentRefresh(ownerAppUserId: Long): Boolean {
        // True when a job for this owner is running or a follow-up for this owner is queued.
        val hadConcurrentRefresh =
            (refreshJob?.isActive == true && refreshJobOwnerAppUserId == ownerAppUserId) ||
                pendingRefreshOwnerAppUserId == ownerAppUserId
        if (!hadConcurrentRefresh) return false

        refreshGeneration++
        refreshJob?.cancel()
        refreshJob = null
        refreshJobOwnerAppUserId = 0L
        pendingRefreshOwnerAppUserId = 0L
        return true
    }

    private fun applyAuthoritativeCount(ownerAppUserId: Long, activityCount: Int) {
        currentOwnerAppUserId = ownerAppUserId
        currentCount = activityCount.coerceAtLeast(0)
        listener?.onActivityCenterCountChanged(currentCount)
    }

    private fun resetCount() {
        refreshGeneration++
        refreshJob?.cancel()
        refreshJob = null
        refreshJobOwnerAppUserId = 0L
        pendingRefreshOwnerAppUserId = 0L
        currentOwnerAppUserId = 0L
        currentCount = 0
        listener?.onActivityCenterCountChanged(0)
    }

    // Returns 0 whenever the current owner differs from the owner whose count is stored.
    private fun visibleCountForCurrentOwner(): Int =
        ownerProvider().takeIf { it > 0L && it == currentOwnerAppUserId }
            ?.let { currentCount }
            ?: 0
}
