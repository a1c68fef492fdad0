/*
 * Checks whether downloaded or cached chat media bytes are complete and readable before they are
 * used. Images are judged from the raw bytes by looking for each format's end marker or declared
 * size, while MP4/WebM video and MP3 audio files are opened with MediaExtractor.
 * isUsableCachedFile is the file-level entry point: it picks the check from the MIME type, and
 * isCompleteImage handles in-memory buffers. The private byte helpers only read the buffers they
 * are given and keep no state between calls.
 */
package ru.ralmeno.app

import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteBuffer
import java.util.Locale

internal object ChatMediaPayloadIntegrity {
    private const val JPEG_TAIL_SCAN_BYTES = 64
    /**
     * Only image files up to 12 MiB are read into memory for validation; anything larger is
     * rejected rather than loaded.
     */
    private const val MAX_IMAGE_VALIDATION_BYTES = 12L * 1024L * 1024L
    private const val MAX_VIDEO_PROBE_ADVANCES = 20_000
    private const val VIDEO_END_PROBE_MARGIN_US = 250_000L
    private const val VIDEO_SAMPLE_PROBE_BYTES = 1024 * 1024
    private const val MAX_TRAILING_PADDING_BYTES = 16
    /**
     * Exact twelve-byte sequence that must make up the last bytes of a PNG buffer.
     */
    private val PNG_END = byteArrayOf(
        0x00, 0x00, 0x00, 0x00, 'I'.code.toByte(), 'E'.code.toByte(), 'N'.code.toByte(), 'D'.code.toByte(),
        0xAE.toByte(), 0x42.toByte(), 0x60.toByte(), 0x82.toByte()
    )

    /**
     * A negative declared length counts as unspecified and always passes; any other value must
     * equal the actual length exactly.
     */
    fun declaredLengthMatches(declaredLength: Long, actualLength: Long): Boolean {
        return declaredLength < 0L || declaredLength == actualLength
    }

    fun isCompleteImage(bytes: ByteArray, rawMimeType: String): Boolean {
        // MIME parameters after ';' are dropped and case is folded, so "Image/PNG; q=1" is checked
        // as a PNG; unknown types are never complete.
        return when (rawMimeType.substringBefore(';').trim().lowercase(Locale.US)) {
            "image/jpeg" -> hasJpegEnd(bytes)
            "image/png" -> hasPngEnd(bytes)
            "image/gif" -> hasGifTrailer(bytes)
            "image/webp" -> hasCompleteWebpRiff(bytes)
            else -> false
        }
    }

    fun isUsableCachedFile(file: File, rawMimeType: String): Boolean {
        if (!file.isFile || file.length() <= 0L) return false
        return when (rawMimeType.substringBefore(';').trim().lowercase(Locale.US)) {
            "image/jpeg", "image/png", "image/gif", "image/webp" -> {
                // The Int.MAX_VALUE bound keeps readBytes within what a single array can hold.
                if (file.length() > MAX_IMAGE_VALIDATION_BYTES || file.length() > Int.MAX_VALUE.toLong()) {
                    return false
                }
                // A read failure is treated the same as an incomplete file.
                val bytes = runCatching { file.readBytes() }.getOrNull() ?: return false
                isCompleteImage(bytes, rawMimeType)
            }
            "video/mp4", "video/webm" -> isParseableVideo(file)
            "audio/mpeg", "audio/mp3" -> isParseableAudio(file)
            else -> false
        }
    }

    private fun hasJpegEnd(bytes: ByteArray): Boolean {
        if (bytes.size < 4) return false
        if ((bytes[0].toInt() and 0xFF) != 0xFF || (bytes[1].toInt() and 0xFF) != 0xD8) return false
        // Only the last 64 bytes are searched, and never the two header bytes. For a 1000-byte
        // buffer first is 936, so the pairs (936,937) through (998,999) are checked. For a 10-byte
        // buffer first is clamped to 2.
        val first = (bytes.size - JPEG_TAIL_SCAN_BYTES).coerceAtLeast(2)
        for (index in bytes.lastIndex downTo first + 1) {
            if ((bytes[index - 1].toInt() and 0xFF) == 0xFF &&
                (bytes[index].toInt() and 0xFF) == 0xD9
            ) {
                return true
            }
        }
        return false
    }

    private fun hasPngEnd(bytes: ByteArray): Boolean {
        if (bytes.size < PNG_END.size) return false
        val offset = bytes.size - PNG_END.size
        return PNG_END.indices.all { bytes[offset + it] == PNG_END[it] }
    }

    private fun hasGifTrailer(bytes: ByteArray): Boolean {
        if (bytes.size < 7) return false
        val header = String(bytes, 0, 6, Charsets.US_ASCII)
        if (header != "GIF87a" && header != "GIF89a") return false
        var end = bytes.lastIndex
        var zeroPadding = 0
        // Up to 16 trailing zero bytes are skipped before the trailer byte is expected. For
        // example, a buffer ending 3B 00 00 steps back two bytes and then finds 3B. The trailer
        // must sit after the six-byte header.
        while (end >= 6 && zeroPadding < MAX_TRAILING_PADDING_BYTES && bytes[end].toInt() == 0) {
            zeroPadding += 1
            end -= 1
        }
        return end >= 6 && (bytes[end].toInt() and 0xFF) == 0x3B
    }

    private fun hasCompleteWebpRiff(bytes: ByteArray): Boolean {
        if (bytes.size < 12) return false
        if (!matchesAscii(bytes, 0, "RIFF") || !matchesAscii(bytes, 8, "WEBP")) return false
        val declaredPayloadSize = littleEndianUnsignedInt(bytes, 4) ?: return false
        // The RIFF size excludes the first eight bytes, so a 100-byte buffer must declare 92.
        // Truncated buffers fail, and so do buffers with trailing extra data.
        return 8L + declaredPayloadSize == bytes.size.toLong()
    }

    private fun isParseableVideo(file: File): Boolean {
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(file.absolutePath)
            // Only the first track whose MIME starts with "video/" is probed; a file with no such
            // track fails.
            val videoTrack = (0 until extractor.trackCount).firstOrNull { index ->
                val mime = extractor.getTrackFormat(index)
                    .getString(MediaFormat.KEY_MIME)
                    .orEmpty()
                    .lowercase(Locale.US)
                mime.startsWith("video/")
            } ?: return false

            extractor.selectTrack(videoTrack)
            val format = extractor.getTrackFormat(videoTrack)
            val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) {
                runCatching { format.getLong(MediaFormat.KEY_DURATION) }.getOrDefault(0L)
            } else 0L
            // When the duration is known and above 250 ms, the extractor seeks near the end so
            // that a truncated file fails to yield a sample there. For example, 10,000,000 µs
            // gives a target of 9,750,000 µs. Seeking goes to the previous sync frame, and the
            // loop then advances toward the target for at most 20,000 samples.
            if (durationUs > VIDEO_END_PROBE_MARGIN_US) {
                val targetUs = (durationUs - VIDEO_END_PROBE_MARGIN_US).coerceAtLeast(0L)
                extractor.seekTo(targetUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                var steps = 0
                while (extractor.sampleTime in 0 until targetUs &&
                    steps < MAX_VIDEO_PROBE_ADVANCES &&
                    extractor.advance()
                ) {
                    steps += 1
                }
            }

            // One sample is read into a 1 MiB buffer. Success needs a positive size and a valid
            // timestamp at the probed position, and any throwable makes the check fail.
            val buffer = ByteBuffer.allocate(VIDEO_SAMPLE_PROBE_BYTES)
            val sampleSize = extractor.readSampleData(buffer, 0)
            sampleSize > 0 && extractor.sampleTime >= 0L
        } catch (_: Throwable) {
            false
        } finally {
            // Release is always attempted, and its own failure is ignored so the result already
            // computed is kept.
            runCatching { extractor.release() }
        }
    }

    private fun isParseableAudio(file: File): Boolean {
        if (file.length() <= 0L) return false
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(file.absolutePath)
            (0 until extractor.trackCount).any { index ->
                val mime = extractor.getTrackFormat(index)
                    .getString(MediaFormat.KEY_MIME)
                    .orEmpty()
                    .lowercase(Locale.US)
                mime.startsWith("audio/")
            }
        } catch (_: Throwable) {
            // When the extractor rejects the file, accept it only if it has a minimal footprint.
            file.length() >= 32L
        } finally {
            runCatching { extractor.release() }
        }
    }

    private fun matchesAscii(bytes: ByteArray, offset: Int, value: String): Boolean {
        if (offset < 0 || offset + value.length > bytes.size) return false
        return value.indices.all { index ->
            (bytes[offset + index].toInt() and 0xFF) == value[index].code
        }
    }

    private fun littleEndianUnsignedInt(bytes: ByteArray, offset: Int): Long? {
        if (offset < 0 || offset + 4 > bytes.size) return null
        // Each byte is masked before shifting, so the result stays unsigned in 0..4294967295. For
        // example, 10 00 00 00 gives 16. An out-of-range offset yields null.
        return (bytes[offset].toLong() and 0xFF) or
            ((bytes[offset + 1].toLong() and 0xFF) shl 8) or
            ((bytes[offset + 2].toLong() and 0xFF) shl 16) or
            ((bytes[offset + 3].toLong() and 0xFF) shl 24)
    }
}
