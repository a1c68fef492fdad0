/*
 * Converts local tracks into a Media3 playback queue: buildQueue maps each track, with its list
 * position, to a MediaItem. Each item's metadata extras tag it with SOURCE and copy the track's
 * URI, MIME type, size, duration, artist and cover, so code that receives the item can read them
 * back.
 */
package ru.ralmeno.app

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

object LocalMusicMediaItemFactory {
    const val SOURCE: String = "local_music"

    fun buildQueue(tracks: List<LocalTrack>): List<MediaItem> {
        return tracks.mapIndexed { index, track -> track.toMediaItem(index) }
    }

    private fun LocalTrack.toMediaItem(index: Int): MediaItem {
        val extras = Bundle().apply {
            putString("playback_source", LocalMusicMediaItemFactory.SOURCE)
            putString("local_uri", uri.toString())
            putString("local_mime_type", mimeType)
            putLong("local_size_bytes", sizeBytes)
            putLong("local_duration_ms", durationMs)
            putString("local_artist", displayArtist)
            putString("local_cover_uri", coverUri)
        }
        return MediaItem.Builder()
            .setUri(uri)
            .setMediaId("local:" + index + ":" + Uri.encode(uri.toString()))
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title.ifBlank { "Локальный трек" })
                    .setArtist(displayArtist)
                    .setAlbumTitle("На телефоне")
                    .setArtworkUri(coverUri.takeIf { it.isNotBlank() }?.let { Uri.parse(it) })
                    .setExtras(extras)
                    .build(),
            )
            .build()
    }
}
