// A replacement of the app's backend for local runs and tests (stubs/): MP3 handling. It reads an
// uploaded file's MPEG audio Layer III frames (is it an MP3, how long is it) and makes the radio's
// own audio when nothing was uploaded: a 440 Hz tone written frame by frame as MPEG-1 Layer III.
package ru.ralmeno.stubs

import kotlin.math.roundToInt

object Mp3 {
    private val BITRATES_V1 = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320)
    private val BITRATES_V2 = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160)
    private val RATES = intArrayOf(44100, 48000, 32000)

    private class Frame(val length: Int, val samples: Int, val rate: Int)

    /** The Layer III frame whose header starts at [i], or null. */
    private fun frame(b: ByteArray, i: Int): Frame? {
        if (i + 4 > b.size || b[i] != 0xFF.toByte() || (b[i + 1].toInt() and 0xE0) != 0xE0) return null
        val version = (b[i + 1].toInt() shr 3) and 3 // 3 MPEG-1, 2 MPEG-2, 0 MPEG-2.5
        val layer = (b[i + 1].toInt() shr 1) and 3 // 1 Layer III
        val bitrateIndex = (b[i + 2].toInt() shr 4) and 15
        val rateIndex = (b[i + 2].toInt() shr 2) and 3
        if (version == 1 || layer != 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) return null
        val v1 = version == 3
        val rate = RATES[rateIndex] shr (if (v1) 0 else if (version == 2) 1 else 2)
        val bitrate = (if (v1) BITRATES_V1 else BITRATES_V2)[bitrateIndex] * 1000
        val samples = if (v1) 1152 else 576
        return Frame(samples / 8 * bitrate / rate + ((b[i + 2].toInt() shr 1) and 1), samples, rate)
    }

    /** The length in seconds of an MP3 (an ID3v2 tag may lead), or null when it holds no Layer III frames. */
    fun durationSec(b: ByteArray): Int? {
        var i = 0
        if (b.size > 10 && b[0] == 'I'.code.toByte() && b[1] == 'D'.code.toByte() && b[2] == '3'.code.toByte()) {
            i = 10 + (6..9).fold(0) { acc, k -> (acc shl 7) or (b[k].toInt() and 0x7F) } +
                (if (b[5].toInt() and 0x10 != 0) 10 else 0)
        }
        // The first frame is one followed by another frame or by the end of the file.
        val limit = minOf(b.size, i + 65536)
        while (i < limit) {
            val f = frame(b, i)
            if (f != null && (i + f.length == b.size || frame(b, i + f.length) != null)) break
            i++
        }
        if (i >= limit) return null
        var seconds = 0.0
        while (true) {
            val f = frame(b, i) ?: break
            if (i + f.length > b.size) break
            seconds += f.samples.toDouble() / f.rate
            i += f.length
        }
        return seconds.roundToInt()
    }

    /**
     * [seconds] of a 440 Hz tone: MPEG-1 Layer III, mono, 44.1 kHz, 32 kbit/s, 104-byte frames.
     * Each granule's spectrum holds one line, line 11 of 576 ((11 + 0.5) × 44100 / 1152 ≈ 440 Hz),
     * Huffman-coded with table 1; the rest of each frame is zero (ancillary data).
     */
    fun tone(seconds: Int): ByteArray {
        val frame = ByteArray(104)
        var bit = 0
        fun put(value: Int, bits: Int) {
            for (k in bits - 1 downTo 0) {
                if ((value shr k) and 1 == 1) frame[bit / 8] = (frame[bit / 8].toInt() or (0x80 shr (bit % 8))).toByte()
                bit++
            }
        }
        put(0xFFFB, 16) // sync, MPEG-1, Layer III, no CRC
        put(0x10, 8) // 32 kbit/s, 44.1 kHz, no padding
        put(0xC0, 8) // mono
        put(0, 9 + 5 + 4) // main_data_begin, private bits, scfsi
        repeat(2) { // side info of each granule
            put(9, 12) // part2_3_length: the 9 bits of main data below
            put(6, 9) // big_values: 6 pairs, lines 0..11
            put(200, 8) // global_gain
            put(0, 4 + 1) // scalefac_compress (no scale factors), window_switching_flag
            put(1, 5); put(0, 5); put(0, 5) // table_select
            put(2, 4); put(0, 3) // region0_count (lines 0..11), region1_count
            put(0, 3) // preflag, scalefac_scale, count1table_select
        }
        repeat(2) { // main data: pairs (0,0) ×5 → "1" each, then (0,1) → "001" and a plus sign
            put(0b11111, 5); put(0b001, 3); put(0, 1)
        }
        val frames = seconds * 44100 / 1152
        return ByteArray(frames * frame.size) { frame[it % frame.size] }
    }
}
