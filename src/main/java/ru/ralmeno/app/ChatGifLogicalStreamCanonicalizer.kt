/*
 * Walks a GIF file's block structure from the signature to the trailer byte and cuts off any bytes
 * stored after the trailer, in place. canonicalizeInPlace opens the file read-write and passes it
 * to canonicalizeStream. That method checks the header, skips the screen descriptor and any global
 * color table, then loops over extension and image blocks. The skip helpers all move one shared
 * file pointer and refuse to pass the file length. A bad signature, unknown block byte, short data
 * or exception gives Invalid; reaching the trailer gives Valid.
 */
package ru.ralmeno.app

import java.io.File
import java.io.RandomAccessFile
import kotlin.text.Charsets

internal object ChatGifLogicalStreamCanonicalizer {
    /**
     * The smallest accepted size is 6 signature bytes plus 7 screen descriptor bytes plus 1
     * trailer byte, which is 14.
     */
    private const val MIN_GIF_BYTES = 14L
    private const val GIF_SIGNATURE_BYTES = 6
    private const val LOGICAL_SCREEN_DESCRIPTOR_BYTES = 7
    private const val IMAGE_DESCRIPTOR_BYTES = 9
    private const val COLOR_TABLE_ENTRY_BYTES = 3

    private const val EXTENSION_INTRODUCER = 0x21
    private const val IMAGE_SEPARATOR = 0x2C
    private const val TRAILER = 0x3B

    private const val GLOBAL_COLOR_TABLE_FLAG = 0x80
    /**
     * Both flags are the high bit of their own packed byte, so the two values are equal.
     */
    private const val LOCAL_COLOR_TABLE_FLAG = 0x80
    private const val COLOR_TABLE_SIZE_MASK = 0x07

    internal sealed interface Result {
        data object Invalid : Result
        /**
         * removedTrailingBytes is zero when nothing follows the trailer and the file was left
         * unchanged.
         */
        data class Valid(val removedTrailingBytes: Long) : Result
    }

    internal fun canonicalizeInPlace(file: File): Result {
        if (!file.isFile || file.length() < MIN_GIF_BYTES) {
            return Result.Invalid
        }

        return try {
            RandomAccessFile(file, "rw").use { input ->
                canonicalizeStream(input)
            }
        } catch (e: Throwable) {
            Result.Invalid
        }
    }

    private fun canonicalizeStream(input: RandomAccessFile): Result {
        val fileLength = input.length()
        val signature = ByteArray(GIF_SIGNATURE_BYTES)
        input.readFully(signature)
        val signatureText = signature.toString(Charsets.US_ASCII)
        if (signatureText != "GIF87a" && signatureText != "GIF89a") {
            return Result.Invalid
        }

        if (!skipFully(input, LOGICAL_SCREEN_DESCRIPTOR_BYTES, fileLength)) {
            return Result.Invalid
        }

        // The packed byte is the fifth descriptor byte, at offset 6 + 7 - 3 = 10; the seek after
        // the read returns to offset 13, just past the descriptor.
        input.seek(GIF_SIGNATURE_BYTES.toLong() + LOGICAL_SCREEN_DESCRIPTOR_BYTES - 3L)
        val screenDescriptorPackedFields = input.readUnsignedByte()
        input.seek(GIF_SIGNATURE_BYTES.toLong() + LOGICAL_SCREEN_DESCRIPTOR_BYTES)

        if ((screenDescriptorPackedFields and GLOBAL_COLOR_TABLE_FLAG) != 0) {
            val globalColorTableBytes = colorTableByteCount(screenDescriptorPackedFields)
            if (!skipFully(input, globalColorTableBytes, fileLength)) {
                return Result.Invalid
            }
        }

        // The loop returns only from inside; running out of bytes before a trailer falls through
        // to Invalid.
        while (input.filePointer < fileLength) {
            when (input.readUnsignedByte()) {
                EXTENSION_INTRODUCER -> {
                    if (input.filePointer >= fileLength) return Result.Invalid
                    input.readUnsignedByte() // extension label
                    if (!skipDataSubBlocks(input, fileLength)) return Result.Invalid
                }

                IMAGE_SEPARATOR -> {
                    if (!parseImageDescriptorAndData(input, fileLength)) return Result.Invalid
                }

                TRAILER -> {
                    val logicalEnd = input.filePointer
                    val removed = fileLength - logicalEnd
                    if (removed > 0L) {
                        // The file is cut just after the trailer byte, and sync flushes that
                        // change to storage before success is reported.
                        input.setLength(logicalEnd)
                        input.fd.sync()
                    }
                    return Result.Valid(removedTrailingBytes = removed)
                }

                else -> return Result.Invalid
            }
        }

        return Result.Invalid
    }

    private fun parseImageDescriptorAndData(
        input: RandomAccessFile,
        fileLength: Long,
    ): Boolean {
        // The descriptor is 8 bytes of position and size followed by its packed byte, which is
        // read after the skip.
        if (fileLength - input.filePointer < IMAGE_DESCRIPTOR_BYTES) return false

        // Left, Top, Width, Height
        input.skipBytes(8)
        val packedFields = input.readUnsignedByte()

        if ((packedFields and LOCAL_COLOR_TABLE_FLAG) != 0) {
            val localColorTableBytes = colorTableByteCount(packedFields)
            if (!skipFully(input, localColorTableBytes, fileLength)) return false
        }

        if (input.filePointer >= fileLength) return false
        input.readUnsignedByte() // LZW minimum code size

        return skipDataSubBlocks(input, fileLength)
    }

    private fun skipDataSubBlocks(
        input: RandomAccessFile,
        fileLength: Long,
    ): Boolean {
        while (input.filePointer < fileLength) {
            val blockSize = input.readUnsignedByte()
            // A zero size byte ends the chain of sub-blocks and leaves the pointer just past it.
            if (blockSize == 0) return true
            if (!skipFully(input, blockSize, fileLength)) return false
        }
        return false
    }

    private fun skipFully(
        input: RandomAccessFile,
        byteCount: Int,
        fileLength: Long,
    ): Boolean {
        if (byteCount < 0) return false
        val targetPointer = input.filePointer + byteCount.toLong()
        // This returns false without moving the pointer, instead of seeking beyond fileLength.
        if (targetPointer < input.filePointer || targetPointer > fileLength) return false
        input.seek(targetPointer)
        return true
    }

    private fun colorTableByteCount(packedFields: Int): Int {
        val table_size_exponent = packedFields and COLOR_TABLE_SIZE_MASK
        // The three low bits n give 2^(n+1) entries: n = 0 gives 2 entries or 6 bytes, and n = 7
        // gives 256 entries or 768 bytes.
        val table_size_entries = 1 shl (table_size_exponent + 1)
        return table_size_entries * COLOR_TABLE_ENTRY_BYTES
    }
}
