/*
 * Loads a grid cell's thumbnail and applies it only if the cell still holds the same position and
 * URL. Videos whose URL ends in .mp4 or .webm, or contains ext=mp4, first try a frame preview.
 * Everything else is decoded as a possibly animated image.
 */
package ru.ralmeno.app

internal suspend fun ChatMediaGalleryBottomSheet.PhotosGridAdapter.bindPhotoThumbnail(
    isVideo: Boolean,
    thumbUrl: String,
    sheet: ChatMediaGalleryBottomSheet,
    thumbSize: Int,
    holder: ChatMediaGalleryBottomSheet.PhotosGridAdapter.Holder,
    pos: Int
) {
    // Video files get a frame preview; if none can be extracted, fall back to decoding the URL as an image.
    val decodedImage = if (isVideo && (thumbUrl.endsWith(".mp4") || thumbUrl.endsWith(".webm") || thumbUrl.contains("ext=mp4"))) {
        sheet.imageLoader!!.loadVideoPreview(thumbUrl, thumbSize, thumbSize, null)
            ?: sheet.imageLoader!!.loadImage(
                thumbUrl,
                thumbSize,
                thumbSize,
                allowAnimated = true,
                cacheRequest = null
            )
    } else {
        sheet.imageLoader!!.loadImage(
            thumbUrl,
            thumbSize,
            thumbSize,
            allowAnimated = true,
            cacheRequest = null
        )
    }

    // A changed position or tag means the holder was rebound during the load, so the result is
    // discarded.
    if (holder.bindingAdapterPosition == pos && holder.image.tag == thumbUrl) {
        when (decodedImage) {
            is ChatMediaImageLoader.DecodedImage.BitmapImage -> {
                (holder.image.drawable as? android.graphics.drawable.Animatable)?.stop()
                holder.image.setImageBitmap(decodedImage.bitmap)
            }
            is ChatMediaImageLoader.DecodedImage.DrawableImage -> {
                holder.image.setImageDrawable(decodedImage.drawable)
                (decodedImage.drawable as? android.graphics.drawable.Animatable)?.start()
            }
            else -> {
                (holder.image.drawable as? android.graphics.drawable.Animatable)?.stop()
                // A null or unrecognised result shows a placeholder instead of leaving the cell
                // blank.
                holder.image.setImageResource(R.drawable.ic_grind_media_premium)
            }
        }
    }
}
