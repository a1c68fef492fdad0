/*
 * Decides whether to request older messages when the chat list sits at its top. Guard checks run
 * in a fixed order, and the first one that fails names the reason. A request is made only when
 * every guard passes and either the network or the offline cache still has older messages.
 */
package ru.ralmeno.app

internal object ChatTextRecyclerPagingPolicy {
    data class Input(
        val surfaceCurrent: Boolean,
        val targetCurrent: Boolean,
        val viewportIdle: Boolean,
        val firstVisiblePosition: Int,
        val itemCount: Int,
        val hasMoreNetworkOlder: Boolean,
        val hasOfflineCachedOlder: Boolean,
        val olderMessagesLoading: Boolean,
        val olderCommitPending: Boolean
    )

    data class Decision(
        val requestOlder: Boolean,
        val reason: String
    )

    const val TOP_POSITION_THRESHOLD = 1

    internal fun evaluate(input: Input): Decision {
        if (!input.surfaceCurrent) {
            return Decision(false, "surface_replaced")
        }
        if (!input.targetCurrent) {
            return Decision(false, "target_changed")
        }
        if (!input.viewportIdle) {
            return Decision(false, "viewport_moving")
        }
        if (input.itemCount <= 0) {
            return Decision(false, "empty_snapshot")
        }
        // Positions 0 and 1 count as the top. For example, position 2 or -1 gives not_at_top.
        if (input.firstVisiblePosition !in 0..TOP_POSITION_THRESHOLD) {
            return Decision(false, "not_at_top")
        }
        if (input.olderMessagesLoading) {
            return Decision(false, "load_in_progress")
        }
        if (input.olderCommitPending) {
            return Decision(false, "commit_pending")
        }
        if (!input.hasMoreNetworkOlder && !input.hasOfflineCachedOlder) {
            return Decision(false, "older_exhausted")
        }
        // The network takes precedence, so when both sources have older messages the reason is
        // network.
        return Decision(
            requestOlder = true,
            reason = if (input.hasMoreNetworkOlder) "network" else "offline_cache"
        )
    }
}
