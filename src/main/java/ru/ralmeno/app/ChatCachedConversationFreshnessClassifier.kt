/*
 * Sorts a cached conversation snapshot into a freshness state by comparing its latest snapshot
 * time with an evaluation time under a policy. classify checks integrity first, so only CONSISTENT
 * snapshots are timed at all; classifyNow supplies the system clock. Every outcome goes through
 * result, which always echoes both timestamps and fills ageMs or futureClockSkewMs only in the
 * branches that compute them.
 */
package ru.ralmeno.app

object ChatCachedConversationFreshnessClassifier {
    fun classify(
        snapshot: ChatCachedConversationSnapshot,
        evaluatedAtEpochMs: Long,
        policy: ChatCachedConversationFreshnessPolicy = DEFAULT_CHAT_CACHE_FRESHNESS_POLICY,
    ): ChatCachedConversationFreshnessResult {
        // A missing target state is reported as 0 in the result, which the CONSISTENT branch
        // treats as having no timestamp.
        val latestSnapshotAt = snapshot.targetState?.latestSnapshotAt ?: 0L
        return when (snapshot.integrity) {
            ChatCachedConversationSnapshot.Integrity.NO_CACHE ->
                result(ChatCachedConversationFreshnessState.NO_CACHE, latestSnapshotAt, evaluatedAtEpochMs)

            ChatCachedConversationSnapshot.Integrity.INCOMPLETE ->
                result(ChatCachedConversationFreshnessState.INCOMPLETE, latestSnapshotAt, evaluatedAtEpochMs)

            ChatCachedConversationSnapshot.Integrity.CONSISTENT -> {
                // A non-positive evaluation time or a negative policy threshold makes any
                // comparison meaningless, so the snapshot is UNKNOWN rather than fresh or stale.
                if (evaluatedAtEpochMs <= 0L || policy.freshWindowMs < 0L || policy.futureClockSkewToleranceMs < 0L) {
                    result(ChatCachedConversationFreshnessState.UNKNOWN, latestSnapshotAt, evaluatedAtEpochMs)
                } else if (snapshot.targetState == null || latestSnapshotAt <= 0L) {
                    result(ChatCachedConversationFreshnessState.UNKNOWN, latestSnapshotAt, evaluatedAtEpochMs)
                } else if (latestSnapshotAt > evaluatedAtEpochMs) {
                    val futureClockSkewMs = latestSnapshotAt - evaluatedAtEpochMs
                    if (futureClockSkewMs > policy.futureClockSkewToleranceMs) {
                        result(
                            ChatCachedConversationFreshnessState.CLOCK_SKEW,
                            latestSnapshotAt,
                            evaluatedAtEpochMs,
                            futureClockSkewMs = futureClockSkewMs,
                        )
                    } else {
                        result(
                            ChatCachedConversationFreshnessState.FRESH,
                            latestSnapshotAt,
                            evaluatedAtEpochMs,
                            ageMs = 0L,
                            futureClockSkewMs = futureClockSkewMs,
                        )
                    }
                } else {
                    // The window is inclusive: with the default policy an age of exactly 300,000
                    // is FRESH and 300,001 is STALE.
                    val ageMs = evaluatedAtEpochMs - latestSnapshotAt
                    result(
                        if (ageMs <= policy.freshWindowMs) {
                            ChatCachedConversationFreshnessState.FRESH
                        } else {
                            ChatCachedConversationFreshnessState.STALE
                        },
                        latestSnapshotAt,
                        evaluatedAtEpochMs,
                        ageMs = ageMs,
                    )
                }
            }
        }
    }

    /**
     * Uses wall-clock time, so results vary between calls; classify with a fixed time gives
     * repeatable results.
     */
    fun classifyNow(
        snapshot: ChatCachedConversationSnapshot,
        policy: ChatCachedConversationFreshnessPolicy = DEFAULT_CHAT_CACHE_FRESHNESS_POLICY,
    ): ChatCachedConversationFreshnessResult {
        return classify(snapshot, System.currentTimeMillis(), policy)
    }

    private fun result(
        state: ChatCachedConversationFreshnessState,
        latestSnapshotAt: Long,
        evaluatedAtEpochMs: Long,
        ageMs: Long? = null,
        futureClockSkewMs: Long? = null,
    ): ChatCachedConversationFreshnessResult {
        return ChatCachedConversationFreshnessResult(
            state = state,
            latestSnapshotAt = latestSnapshotAt,
            evaluatedAtEpochMs = evaluatedAtEpochMs,
            ageMs = ageMs,
            futureClockSkewMs = futureClockSkewMs,
        )
    }
}
