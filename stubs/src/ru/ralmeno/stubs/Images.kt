// A replacement of the app's backend for local runs and tests (stubs/): tiny images the server makes
// itself (PNG for stickers and news covers, animated GIF for the GIF library), written byte by byte,
// and the pixel size of an uploaded image read from its header.
package ru.ralmeno.stubs

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.Deflater

object Images {
    /** An RGBA PNG; [argb] gives each pixel as 0xAARRGGBB. */
    fun png(width: Int, height: Int, argb: (Int, Int) -> Int): ByteArray {
        val raw = ByteArrayOutputStream()
        for (y in 0 until height) {
            raw.write(0) // filter: none
            for (x in 0 until width) argb(x, y).let { raw.write(byteArrayOf((it shr 16).toByte(), (it shr 8).toByte(), it.toByte(), (it ushr 24).toByte())) }
        }
        val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
        val idat = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (!deflater.finished()) idat.write(buffer, 0, deflater.deflate(buffer))
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            val typed = type.toByteArray(Charsets.ISO_8859_1) + data
            out.write(ByteBuffer.allocate(4).putInt(data.size).array())
            out.write(typed)
            out.write(ByteBuffer.allocate(4).putInt(CRC32().apply { update(typed) }.value.toInt()).array())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(8).put(6).put(0).put(0).put(0).array())
        chunk("IDAT", idat.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    /**
     * A looping animated GIF: [palette] holds up to 128 RGB colours, each frame one palette index a
     * pixel. With a 7-bit minimum code size every LZW code is one byte, and a clear code every 100
     * pixels keeps the code table from growing, so no compression is needed.
     */
    fun gif(width: Int, height: Int, palette: List<Int>, frames: List<(Int, Int) -> Int>, delayCs: Int): ByteArray {
        val out = ByteArrayOutputStream()
        fun le16(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
        out.write("GIF89a".toByteArray(Charsets.ISO_8859_1))
        le16(width)
        le16(height)
        out.write(byteArrayOf(0xF6.toByte(), 0, 0)) // global table of 128 colours
        for (i in 0 until 128) palette.getOrElse(i) { 0 }.let { out.write(byteArrayOf((it shr 16).toByte(), (it shr 8).toByte(), it.toByte())) }
        out.write(byteArrayOf(0x21, 0xFF.toByte(), 11) + "NETSCAPE2.0".toByteArray(Charsets.ISO_8859_1) + byteArrayOf(3, 1, 0, 0, 0))
        for (frame in frames) {
            out.write(byteArrayOf(0x21, 0xF9.toByte(), 4, 4))
            le16(delayCs)
            out.write(byteArrayOf(0, 0, 0x2C, 0, 0, 0, 0))
            le16(width)
            le16(height)
            out.write(byteArrayOf(0, 7))
            val codes = ByteArrayOutputStream()
            var run = 0
            for (y in 0 until height) for (x in 0 until width) {
                if (run % 100 == 0) codes.write(128)
                codes.write(frame(x, y) and 127)
                run++
            }
            codes.write(129)
            codes.toByteArray().asList().chunked(255).forEach { block ->
                out.write(block.size)
                out.write(block.toByteArray())
            }
            out.write(0)
        }
        out.write(0x3B)
        return out.toByteArray()
    }

    /** Width and height from a PNG, GIF or JPEG header; 0 to 0 when unknown. */
    fun size(b: ByteArray): Pair<Int, Int> {
        fun u(i: Int) = b[i].toInt() and 255
        fun be16(i: Int) = u(i) shl 8 or u(i + 1)
        return when (imageType(b)) {
            "image/png" -> if (b.size >= 24) ByteBuffer.wrap(b, 16, 8).let { it.int to it.int } else 0 to 0
            "image/gif" -> if (b.size >= 10) (u(6) or (u(7) shl 8)) to (u(8) or (u(9) shl 8)) else 0 to 0
            "image/jpeg" -> {
                var i = 2
                while (i + 9 < b.size && u(i) == 0xFF) {
                    val marker = u(i + 1)
                    if (marker in 0xC0..0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) return be16(i + 7) to be16(i + 5)
                    i += 2 + be16(i + 2)
                }
                0 to 0
            }
            else -> 0 to 0
        }
    }
}
