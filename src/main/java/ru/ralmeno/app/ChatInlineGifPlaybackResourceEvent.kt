/*
 * Outcomes an inline GIF player resource reports: ready or failed.
 */
package ru.ralmeno.app

internal enum class ChatInlineGifPlaybackResourceEvent { PREPARED, ERROR }
