/*
 * Decides whether a chat snapshot may use the recycler text path, returning an eligible flag plus
 * a short reason code. evaluate runs an ordered chain of checks over the flat Input and returns at
 * the first one that fails, so when several conditions fail only the earliest is reported. Media
 * checks run only when the snapshot has renderable media, while reply checks run either way.
 */
package ru.ralmeno.app

internal object ChatTextRecyclerCutoverPolicy {

    data class Input(
        val runtimeEnabled: Boolean,
        val runtimeRejected: Boolean,
        val supportedRenderMode: Boolean,
        val hasMoreOlder: Boolean,
        val hasPinnedMessage: Boolean,
        val hasPendingHighlight: Boolean,
        val hasInitialAnchor: Boolean,
        val messageCount: Int,
        val hasRenderableMedia: Boolean,
        val staticMediaCanaryEnabled: Boolean,
        val staticMediaPaginationEnabled: Boolean,
        val staticMediaOlderPageCommitted: Boolean,
        val staticMediaTargetAllowed: Boolean,
        val staticMediaCount: Int,
        val hasUnsupportedStaticMedia: Boolean,
        val hasReply: Boolean,
        val replyCanaryEnabled: Boolean = false,
        val replyCount: Int = 0,
        val hasUnsupportedReply: Boolean = false,
        val hasRichText: Boolean,
        val animatedImageCanaryEnabled: Boolean = false,
        val animatedImageCount: Int = 0,
        val videoGifCanaryEnabled: Boolean = false,
        val videoGifCount: Int = 0,
        val staticStickerCanaryEnabled: Boolean = false,
        val staticStickerCount: Int = 0
    )

    /**
     * reason names the check that decided the result, or is eligible on success.
     */
    data class Decision(val eligible: Boolean, val reason: String)

    internal fun evaluate(input: Input): Decision {
        if (!input.runtimeEnabled) return Decision(false, "rollout_disabled")
        if (input.runtimeRejected) return Decision(false, "runtime_rejected")
        if (!input.supportedRenderMode) return Decision(false, "unsupported_mode")
        if (input.hasPendingHighlight) return Decision(false, "pending_highlight")
        if (input.hasInitialAnchor) return Decision(false, "initial_anchor")
        /**
         * Zero or negative counts count as an empty snapshot and are rejected before any media or
         * reply check.
         */
        if (input.messageCount <= 0) return Decision(false, "empty_snapshot")
        if (input.hasRenderableMedia) {
            if (!input.staticMediaCanaryEnabled) return Decision(false, "media_canary_disabled")
            if (input.hasUnsupportedStaticMedia) return Decision(false, "unsupported_static_media")
            // Older history blocks media only while media pagination is off; with hasMoreOlder
            // false this check passes.
            if (input.hasMoreOlder && !input.staticMediaPaginationEnabled) return Decision(false, "media_older_history_present")
            // Example: animatedImageCount 2 with its canary off gives
            // animated_image_canary_disabled, even if the video and sticker canaries are also off.
            if (input.animatedImageCount > 0 && !input.animatedImageCanaryEnabled) return Decision(false, "animated_image_canary_disabled")
            if (input.videoGifCount > 0 && !input.videoGifCanaryEnabled) return Decision(false, "video_gif_canary_disabled")
            if (input.staticStickerCount > 0 && !input.staticStickerCanaryEnabled) return Decision(false, "static_sticker_canary_disabled")
        }
        /**
         * These sit outside the media block, so a snapshot with replies but no media still needs
         * the reply canary.
         */
        if (input.hasReply && !input.replyCanaryEnabled) return Decision(false, "reply_canary_disabled")
        if (input.hasReply && input.hasUnsupportedReply) return Decision(false, "unsupported_reply")
        return Decision(true, "eligible")
    }
}
