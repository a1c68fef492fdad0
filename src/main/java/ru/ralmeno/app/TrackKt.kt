/*
 * Helpers that choose which URL a Track uses.
 */
@file:JvmName("TrackKt")

package ru.ralmeno.app

/**
 * Takes the first non-blank of small, medium, base and big; if all four are blank, the result
 * trims to empty.
 */
fun Track.bestCoverUrl(): String {
    return coverSmallUrl.ifBlank { coverMediumUrl }
        .ifBlank { coverUrl }
        .ifBlank { coverBigUrl }
        .trim()
}

fun Track.bestArtistAvatarUrl(): String {
    return artistAvatarUrl.trim()
}
