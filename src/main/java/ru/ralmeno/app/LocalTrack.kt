/*
 * Describes one local audio file and derives display values from its fields: a fallback artist,
 * duration and size labels, a lowercase extension and a rough quality badge.
 */
package ru.ralmeno.app

import android.net.Uri

data class LocalTrack(
    val title: String,
    val uri: Uri,
    val mimeType: String,
    val sizeBytes: Long,
    val artist: String = "",
    val durationMs: Long = 0L,
    val coverUri: String = "",
    val modifiedMs: Long = 0L,
    val isFavorite: Boolean = false,
    val folderName: String = ""
) {
    val displayArtist: String
        get() = artist.trim().ifBlank { "Моя музыка" }

    val formattedDuration: String
        get() = durationMs.formatDurationLabel()

    val formattedSize: String
        get() = sizeBytes.formatFileSizeLabel()

    /**
     * Uses the MIME subtype (audio/flac gives flac), falling back to the extension of the URI's
     * last segment when the type has no slash or nothing after it.
     */
    val fileExtension: String
        get() = mimeType.substringAfterLast('/', "")
            .ifBlank { uri.lastPathSegment?.substringAfterLast('.', "").orEmpty() }
            .lowercase()

    /**
     * Показываем только то, что известно про файл — расширение
     * и грубую оценку битрейта по размеру и длительности.
     */
    val audioQualityBadge: String
        get() {
            // Kilobits per second with zero when duration is unknown: 5,000,000 bytes over 125,000
            // ms gives 5,000,000 * 8000 / 125,000 = 320,000, then 320.
            val estimatedKbps = if (durationMs > 0L) (sizeBytes * 8000L / durationMs) / 1000L else 0L
            return when (fileExtension.uppercase()) {
                "FLAC" -> "FLAC"
                "WAV", "X-WAV" -> "WAV"
                "AAC", "M4A", "MP4" -> "AAC"
                "OGG", "OPUS" -> "OGG"
                else -> when {
                    // Other extensions, such as mpeg, show 320k when over 6 MiB or estimated at
                    // 280 kbps or more.
                    sizeBytes > 6L * 1024L * 1024L || (durationMs > 0L && estimatedKbps >= 280L) -> "320k"
                    else -> "MP3"
                }
            }
        }
}
