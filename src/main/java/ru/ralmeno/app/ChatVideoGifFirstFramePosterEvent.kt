package ru.ralmeno.app

/**
 * Events of the first-frame poster shown for video GIFs.
 */
internal enum class ChatVideoGifFirstFramePosterEvent {
    /**
     * Declaration order sets ordinal and compareTo, so reordering entries changes both.
     */
    POSTER_SHOWN,
    POSTER_LATE,
    PLAYBACK_RENDERED,
    LOADING_UI_SUPPRESSED,
}
