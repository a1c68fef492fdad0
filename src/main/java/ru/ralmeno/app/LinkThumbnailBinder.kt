package ru.ralmeno.app

import android.view.View

internal suspend fun ChatMediaGalleryBottomSheet.bindLinkThumbnail(
    targetImg: String,
    holder: ChatMediaGalleryBottomSheet.LinksListAdapter.Holder,
    url: String
) {
    val bmp = imageLoader!!.loadBitmap(targetImg, dpInt(64), dpInt(64))
    // The holder may have been rebound to another link while the bitmap was loading.
    if (holder.previewImage.tag != url) return
    // A null result, from a failed load or a non-bitmap image, leaves the image view unchanged.
    bmp?.let {
        holder.previewImage.setImageBitmap(it)
        holder.previewImage.visibility = View.VISIBLE
    }
}
