/*
 * Playback states for an inline GIF: off, prewarming, or playing.
 */
package ru.ralmeno.app

internal enum class ChatInlineGifPlaybackMode {
    INACTIVE,
    PREWARM,
    ACTIVE,
}
