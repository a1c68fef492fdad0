/*
 * Adapts ImageDecoder's header callback to a shared header step. The listener holds the requested
 * target size and two IntRefs, and it passes each callback on to handleHeaderDecoded. The refs
 * work as out-parameters: once the header is read they hold the fitted size that the decoder will
 * produce, so whoever created the listener can read them after the decode returns. A source size
 * the loader rejects throws inside the callback, and that exception leaves the decode without a
 * bitmap.
 */
package ru.ralmeno.app

import android.graphics.ImageDecoder
import kotlin.jvm.internal.Ref

private class ChatMediaImageLoaderHeaderDecodedListener(
    private val loader: ChatMediaImageLoader,
    private val width: Int,
    private val height: Int,
    private val widthRef: Ref.IntRef,
    private val heightRef: Ref.IntRef,
) : ImageDecoder.OnHeaderDecodedListener {
    override fun onHeaderDecoded(decoder: ImageDecoder, info: ImageDecoder.ImageInfo, source: ImageDecoder.Source) {
        handleHeaderDecoded(
            loader = loader,
            width = width,
            height = height,
            widthRef = widthRef,
            heightRef = heightRef,
            decoder = decoder,
            info = info,
            source = source,
        )
    }
}

/**
 * The same header step as the animated decode: an unsafe source size aborts the decode, otherwise
 * the fitted size is written to the refs and set as the decoder's target, with low-RAM software
 * allocation.
 */
private fun handleHeaderDecoded(
    loader: ChatMediaImageLoader,
    width: Int,
    height: Int,
    widthRef: Ref.IntRef,
    heightRef: Ref.IntRef,
    decoder: ImageDecoder,
    info: ImageDecoder.ImageInfo,
    @Suppress("UNUSED_PARAMETER") source: ImageDecoder.Source,
) {
    val sourceWidth = info.size.width
    val sourceHeight = info.size.height
    // This check runs before any size is computed or set on the decoder, so a rejected source
    // never gets a target size.
    if (!loader.isSafeSourceSize(sourceWidth, sourceHeight)) {
        throw IllegalArgumentException("unsafe_image_dimensions")
    }
    val fitted = loader.fittedSize(
        sourceWidth = sourceWidth,
        sourceHeight = sourceHeight,
        targetWidthPx = width,
        targetHeightPx = height
    )
    widthRef.element = fitted.first
    heightRef.element = fitted.second
    // The decoder target is set from the refs after they are written, so the size the caller reads
    // and the size that is decoded cannot differ.
    decoder.setTargetSize(widthRef.element, heightRef.element)
    decoder.memorySizePolicy = ImageDecoder.MEMORY_POLICY_LOW_RAM
    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
}
