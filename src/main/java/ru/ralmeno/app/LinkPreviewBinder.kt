/*
 * Fetches a link preview and caches it only if it came back ok. It updates the row only while that
 * row still shows the URL, then loads the page image or the YouTube fallback.
 */
package ru.ralmeno.app

internal suspend fun ChatMediaGalleryBottomSheet.LinksListAdapter.bindLinkPreview(
    sheet: ChatMediaGalleryBottomSheet,
    holder: ChatMediaGalleryBottomSheet.LinksListAdapter.Holder,
    url: String,
    ytThumbUrl: String?
) {
    val preview = ChatNativeApiClient.linkPreview(url)
    if (!preview.ok) return

    linkPreviewCache[url] = preview
    if (holder.previewImage.tag != url) return
    if (preview.title.isNotBlank()) holder.titleView.text = preview.title
    if (preview.description.isNotBlank()) holder.descView.text = preview.description
    val targetImg = preview.image.ifBlank { ytThumbUrl.orEmpty() }
    if (targetImg.isNotBlank() && sheet.imageLoader != null) sheet.bindLinkThumbnail(targetImg, holder, url)
}
