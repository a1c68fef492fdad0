package ru.ralmeno.app

internal const val MAX_HOT_READ_CACHED_MESSAGES_PER_TARGET = 500

/**
 * Per-target retention cap, set above the hot-read cap: 2000 versus 500.
 */
internal const val MAX_RETAINED_CACHED_MESSAGES_PER_TARGET = 2000
