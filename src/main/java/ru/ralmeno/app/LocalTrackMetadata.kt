/*
 * Carries tag values for one track; nullable title and artist let either be absent.
 */
package ru.ralmeno.app

data class LocalTrackMetadata(
    val title: String?,
    val artist: String?,
    val durationMs: Long,
    val coverUri: String
)
