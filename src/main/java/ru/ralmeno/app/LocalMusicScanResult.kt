/*
 * Holds one folder scan's outcome: the folder, its tracks, their summed duration and size, and any
 * access loss or error text.
 */
package ru.ralmeno.app

import android.net.Uri

data class LocalMusicScanResult(
    val folderUri: Uri?,
    val folderDisplayName: String = "",
    val tracks: List<LocalTrack>,
    val totalDurationMs: Long = 0L,
    val totalSizeBytes: Long = 0L,
    val accessLost: Boolean = false,
    val errorMessage: String = ""
)
