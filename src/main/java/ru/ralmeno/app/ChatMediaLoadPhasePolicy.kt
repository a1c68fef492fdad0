/*
 * Provides pure yes/no checks that decide whether to launch the prefetch and prepare phases of a
 * media load, from flags the caller passes in. Prefetch starts only if it is incomplete, no
 * prefetch or prepare job is running and a retry is allowed, so an active prepare blocks prefetch.
 * The zone overload turns the zone into eligibility through ChatMediaPrefetchPolicy and delegates.
 */
package ru.ralmeno.app

internal object ChatMediaLoadPhasePolicy {
    fun shouldLaunchPrefetch(
        prefetchComplete: Boolean,
        prefetchJobActive: Boolean,
        prepareJobActive: Boolean,
        retryReady: Boolean,
    ): Boolean = !prefetchComplete && !prefetchJobActive && !prepareJobActive && retryReady

    fun shouldLaunchPrepare(
        zone: ChatMediaPrefetchPolicy.Zone,
        prepareJobActive: Boolean,
        retryReady: Boolean,
        preparedCommitPending: Boolean = false,
    ): Boolean {
        return shouldLaunchPrepare(
            prepareEligible = ChatMediaPrefetchPolicy.shouldPrepare(zone),
            prepareJobActive = prepareJobActive,
            retryReady = retryReady,
            preparedCommitPending = preparedCommitPending,
        )
    }

    fun shouldLaunchPrepare(
        prepareEligible: Boolean,
        prepareJobActive: Boolean,
        retryReady: Boolean,
        preparedCommitPending: Boolean = false,
    ): Boolean {
        // A prepared result still waiting to be committed blocks a relaunch. It defaults to false
        // for callers without that state.
        return prepareEligible && !prepareJobActive && retryReady && !preparedCommitPending
    }
}
