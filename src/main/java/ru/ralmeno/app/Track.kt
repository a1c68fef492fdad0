/*
 * Data class for one track's identity, stream and cover URLs, artist links and favorite state; the
 * cover variants and every field after durationSec default to empty, zero or false.
 */
package ru.ralmeno.app

data class Track(
    val id: Long,
    val title: String,
    val artist: String,
    val genre: String,
    val streamUrl: String,
    val coverUrl: String,
    val coverSmallUrl: String = "",
    val coverMediumUrl: String = "",
    val coverBigUrl: String = "",
    val durationSec: Int,
    val isFavorite: Boolean = false,
    val favoritesCount: Int = 0,
    val artistId: Long = 0,
    val artistProfileId: Long = 0,
    val artistAvatarUrl: String = "",
    val description: String = "",
    val coauthorName: String = "",
    val isPublic: Boolean = false,
    val hasLyrics: Boolean = false
)
