/*
 * Decides whether a new list snapshot can be committed in place and, if so, whether the view
 * should stick to the bottom or keep its scroll anchor. Guards run from top to bottom, and the
 * first failure rejects the commit with its reason.
 */
package ru.ralmeno.app

internal object ChatTextRecyclerSnapshotCommitPolicy {
    enum class Mode { SILENT, PRESERVE_SCROLL, FORCE_BOTTOM, UNSUPPORTED }

    data class Input(
        val activeSurface: Boolean,
        val attached: Boolean,
        val sameTarget: Boolean,
        val mode: Mode,
        val eligible: Boolean,
        val foundationValid: Boolean,
        val itemsValid: Boolean,
        val nearBottom: Boolean,
        val imeBottomOwned: Boolean = false
    )

    data class Decision(
        val commitInPlace: Boolean,
        val forceBottom: Boolean,
        val reason: String
    )

    internal fun evaluate(input: Input): Decision = when {
        !input.activeSurface -> Decision(false, false, "surface_missing")
        !input.attached -> Decision(false, false, "surface_detached")
        !input.sameTarget -> Decision(false, false, "target_changed")
        input.mode == Mode.UNSUPPORTED -> Decision(false, false, "unsupported_mode")
        !input.eligible -> Decision(false, false, "eligibility_rejected")
        !input.foundationValid -> Decision(false, false, "foundation_invalid")
        !input.itemsValid -> Decision(false, false, "items_invalid")
        else -> {
            // The bottom is owned when FORCE_BOTTOM is asked, or in SILENT mode when the view is
            // near the bottom or the IME owns it. PRESERVE_SCROLL always keeps the anchor, so even
            // nearBottom true gives anchor_owned.
            val bottomOwned = input.mode == Mode.FORCE_BOTTOM ||
                (input.mode == Mode.SILENT && (input.nearBottom || input.imeBottomOwned))
            Decision(
                commitInPlace = true,
                forceBottom = bottomOwned,
                reason = if (bottomOwned) "bottom_owned" else "anchor_owned"
            )
        }
    }
}
