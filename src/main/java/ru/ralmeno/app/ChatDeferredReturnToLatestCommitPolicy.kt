/*
 * Decides whether a deferred return-to-latest commit can be accepted without rebinding the list.
 * The caller fills an Input with flags about the target, recycler, viewport, latest-window
 * ownership and pin, plus the rows before and after. decide checks these in a fixed order and
 * returns the first failing check's reason code, or acceptance. The object holds no state.
 */
package ru.ralmeno.app

internal object ChatDeferredReturnToLatestCommitPolicy {
    data class Row(
        val messageId: Long,
        val contentSignature: String,
    )

    data class Input(
        val explicitReturnToLatest: Boolean,
        val sameTarget: Boolean,
        val recyclerAttached: Boolean,
        val viewportNearBottom: Boolean,
        val currentWindowIncludesLatest: Boolean,
        val nextWindowIncludesLatest: Boolean,
        val pinUnchanged: Boolean,
        val currentRows: List<Row>,
        val nextRows: List<Row>,
    )

    /**
     * reason is a fixed code naming the check that rejected the commit, or identical_latest_window
     * on acceptance.
     */
    data class Decision(
        val acceptWithoutRebind: Boolean,
        val reason: String,
    )

    /**
     * Accepts the commit without a rebind only when both the current and the next
     * window hold the latest messages and every row is identical.
     */
    internal fun decide(input: Input): Decision {
        if (!input.explicitReturnToLatest) return Decision(false, "not_explicit_return")
        if (!input.sameTarget) return Decision(false, "target_changed")
        if (!input.recyclerAttached) return Decision(false, "recycler_detached")
        if (!input.viewportNearBottom) return Decision(false, "not_at_live_edge")
        if (
            !input.currentWindowIncludesLatest ||
            !input.nextWindowIncludesLatest
        ) {
            return Decision(false, "latest_window_not_owned")
        }
        if (!input.pinUnchanged) return Decision(false, "pin_changed")
        /**
         * Checking sizes first keeps the index loop from reading past the end of nextRows.
         */
        if (input.currentRows.size != input.nextRows.size) {
            return Decision(false, "row_count_changed")
        }
        repeat(input.currentRows.size) { index ->
            val current = input.currentRows[index]
            val next = input.nextRows[index]
            // Rows are matched by position, so [1,2] against [2,1] fails at index 0; two empty
            // lists pass and are accepted.
            if (current.messageId != next.messageId) {
                return Decision(false, "row_identity_changed")
            }
            if (current.contentSignature != next.contentSignature) {
                return Decision(false, "row_content_changed")
            }
        }
        return Decision(true, "identical_latest_window")
    }
}
