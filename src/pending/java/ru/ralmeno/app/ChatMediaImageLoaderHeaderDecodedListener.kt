package ru.ralmeno.app

import android.graphics.ImageDecoder
import kotlin.jvm.internal.Ref

/**
 * Forwards ImageDecoder's header callback to handleHeaderDecoded, together with the requested size
 * and the two IntRefs it was built with.
 */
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
