/*
 * Decides whether the static-media chat list should ask for an older page of messages. When the
 * runtime flag is off it answers NONE at once. Otherwise it copies the viewport and loading state
 * into ChatTextRecyclerPagingPolicy. It then turns that policy's requestOlder verdict into
 * REQUEST_OLDER or NONE and keeps its reason string.
 */
package ru.ralmeno.app

internal object ChatStaticMediaRecyclerPagingPolicy {
    data class Input(
        val runtimeEnabled: Boolean,
        val surfaceCurrent: Boolean,
        val targetCurrent: Boolean,
        val viewportIdle: Boolean,
        val firstVisiblePosition: Int,
        val itemCount: Int,
        val hasMoreNetworkOlder: Boolean,
        val hasOfflineCachedOlder: Boolean,
        val olderMessagesLoading: Boolean,
        val olderCommitPending: Boolean,
        val olderPageCommitted: Boolean
    )

    enum class Action {
        NONE,
        REQUEST_OLDER,
        FALLBACK_LEGACY
    }

    data class Decision(
        val action: Action,
        val reason: String
    )

    /**
     * The rollout check runs before the text policy, so a disabled build reports
     * "rollout_disabled" and not a reason based on the viewport.
     */
    internal fun evaluate(input: Input): Decision {
        if (!input.runtimeEnabled) {
            return Decision(Action.NONE, "rollout_disabled")
        }
        val base = ChatTextRecyclerPagingPolicy.evaluate(
            ChatTextRecyclerPagingPolicy.Input(
                surfaceCurrent = input.surfaceCurrent,
                targetCurrent = input.targetCurrent,
                viewportIdle = input.viewportIdle,
                firstVisiblePosition = input.firstVisiblePosition,
                itemCount = input.itemCount,
                hasMoreNetworkOlder = input.hasMoreNetworkOlder,
                hasOfflineCachedOlder = input.hasOfflineCachedOlder,
                olderMessagesLoading = input.olderMessagesLoading,
                olderCommitPending = input.olderCommitPending
            )
        )
        /**
         * Both outcomes pass base.reason through unchanged, so callers see the text policy's own
         * explanation whether or not a request is made.
         */
        if (!base.requestOlder) {
            return Decision(Action.NONE, base.reason)
        }
        return Decision(Action.REQUEST_OLDER, base.reason)
    }
}
