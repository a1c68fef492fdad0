package ru.ralmeno.app

/** One folder of the picked music tree, shown as an album in the «Папки» tab. */
data class LocalFolderAlbum(
    val name: String,
    val tracks: List<LocalTrack>
)
