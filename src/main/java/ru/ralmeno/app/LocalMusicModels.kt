/*
 * Pure helpers for local-music screens that group tracks into folder albums and filter and sort a
 * track list by search text, sort mode and optional playlist membership. They also turn durations,
 * sizes, counts and timestamps into Russian display labels. Text comparisons lowercase with
 * Locale.ROOT, so ordering does not shift with the device language.
 */
package ru.ralmeno.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Every track with a blank folder name lands in one shared placeholder group. Albums sort by name
 * and tracks within each album by title, then artist.
 */
fun List<LocalTrack>.groupByFolderAlbums(): List<LocalFolderAlbum> =
    groupBy { it.folderName.ifBlank { "Папка" } }
        .map { (name, tracks) ->
            LocalFolderAlbum(
                name = name,
                tracks = tracks.sortedWith(
                    compareBy<LocalTrack>({ it.title.lowercase(Locale.ROOT) }, {
                        it.displayArtist.lowercase(Locale.ROOT)
                    }),
                ),
            )
        }
        .sortedBy { it.name.lowercase(Locale.ROOT) }

fun List<LocalTrack>.filterAndSort(
    query: String,
    sortMode: LocalTrackSortMode,
    playlistTrackUris: Set<String>? = null,
): List<LocalTrack> {
    // A null set applies no playlist scope, while an empty set leaves no tracks. Membership is
    // matched on the URI's string form.
    val scoped = playlistTrackUris
        ?.let { uris -> filter { track -> uris.contains(track.uri.toString()) } }
        ?: this
    // The query is trimmed and lowercased once, and a blank query skips filtering. A track matches
    // when the query is a substring of its title or artist.
    val normalizedQuery = query.trim().lowercase(Locale.ROOT)
    val filtered = if (normalizedQuery.isBlank()) {
        scoped
    } else {
        scoped.filter { track ->
            track.title.lowercase(Locale.ROOT).contains(normalizedQuery) ||
                track.displayArtist.lowercase(Locale.ROOT).contains(normalizedQuery)
        }
    }

    return when (sortMode) {
        LocalTrackSortMode.TITLE ->
            filtered.sortedWith(
                compareBy<LocalTrack>({ it.title.lowercase(Locale.ROOT) }, {
                    it.displayArtist.lowercase(Locale.ROOT)
                }),
            )
        LocalTrackSortMode.ARTIST ->
            filtered.sortedWith(
                compareBy<LocalTrack>({ it.displayArtist.lowercase(Locale.ROOT) }, {
                    it.title.lowercase(Locale.ROOT)
                }),
            )
        // RECENT and DURATION put the largest values first and break ties by title.
        LocalTrackSortMode.RECENT ->
            filtered.sortedWith(
                compareByDescending<LocalTrack> { it.modifiedMs }
                    .thenBy { it.title.lowercase(Locale.ROOT) },
            )
        LocalTrackSortMode.DURATION ->
            filtered.sortedWith(
                compareByDescending<LocalTrack> { it.durationMs }
                    .thenBy { it.title.lowercase(Locale.ROOT) },
            )
        // FAVORITES filters as well as sorts: non-favorites are dropped and the rest are ordered
        // as in TITLE.
        LocalTrackSortMode.FAVORITES ->
            filtered
                .filter { it.isFavorite }
                .sortedWith(
                    compareBy<LocalTrack>({ it.title.lowercase(Locale.ROOT) }, {
                        it.displayArtist.lowercase(Locale.ROOT)
                    }),
                )
    }
}

/**
 * Non-positive input gives an empty label, and sub-second remainders are truncated. For example,
 * 3_725_000 ms is 3725 s, which gives "1:02:05", and 65_000 ms gives "1:05".
 */
fun Long.formatDurationLabel(): String {
    val ms = this
    if (ms <= 0L) return ""
    val totalSec = (ms / 1000L).coerceAtLeast(0L)
    val hours = totalSec / 3600L
    val minutes = (totalSec % 3600L) / 60L
    val seconds = totalSec % 60L
    return if (hours > 0L) {
        String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.US, "%d:%02d", minutes, seconds)
    }
}

/**
 * Seconds appear only when the total is under a minute. For example, 3_660_000 ms gives "1 ч 1
 * мин", 7_200_000 gives "2 ч" and 500 gives "0 сек".
 */
fun Long.formatTotalDurationHuman(): String {
    val ms = this
    if (ms <= 0L) return "0 мин"
    val totalSec = (ms / 1000L).coerceAtLeast(0L)
    val hours = totalSec / 3600L
    val minutes = (totalSec % 3600L) / 60L
    val seconds = totalSec % 60L
    return when {
        hours > 0L && minutes > 0L -> "$hours ч $minutes мин"
        hours > 0L -> "$hours ч"
        minutes > 0L -> "$minutes мин"
        else -> "$seconds сек"
    }
}

/**
 * Uses 1024-based units. For example, 1_572_864 bytes gives "1.5 МБ", 2048 gives "2 КБ", and
 * anything under 1024 shows as raw bytes.
 */
fun Long.formatFileSizeLabel(): String {
    val bytes = this
    if (bytes <= 0L) return ""
    val kb = bytes / 1024.0
    val mb = kb / 1024.0
    val gb = mb / 1024.0
    return when {
        gb >= 1.0 -> String.format(Locale.US, "%.1f ГБ", gb)
        mb >= 1.0 -> String.format(Locale.US, "%.1f МБ", mb)
        kb >= 1.0 -> String.format(Locale.US, "%.0f КБ", kb)
        else -> "$bytes Б"
    }
}

/**
 * Picks the Russian plural form: 11–14 take the "many" form whatever the last digit is. For
 * example, 21 gives "21 трек", 112 gives "112 треков" and 3 gives "3 трека".
 */
fun Int.localTrackCountWord(): String {
    val n = this
    val mod100 = n % 100
    return when {
        mod100 in 11..14 -> "$n треков"
        n % 10 == 1 -> "$n трек"
        n % 10 in 2..4 -> "$n трека"
        else -> "$n треков"
    }
}

/**
 * Uses the device locale and default time zone, and non-positive input gives an empty label.
 */
fun Long.formatDateLabel(): String {
    val ms = this
    if (ms <= 0L) return ""
    val fmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
    return fmt.format(Date(ms))
}
