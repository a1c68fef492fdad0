package ru.ralmeno.app

import java.util.concurrent.ConcurrentHashMap

/**
 * The last loaded first page of each feed, profile and album, kept for this process only, so a
 * screen opened again shows at once while its page_version is checked in the background. Auth
 * changes and edits of the user's own content clear it.
 */
object PageMemoryCache {
    class Entry<T>(val page: T)

    private val tracks = ConcurrentHashMap<String, Entry<ApiClient.TracksPage>>()
    private val myPages = ConcurrentHashMap<String, Entry<ApiClient.MyPageResult>>()
    private val albums = ConcurrentHashMap<String, Entry<ApiClient.AlbumPageResult>>()

    fun getTracks(key: String): Entry<ApiClient.TracksPage>? = tracks[key]

    fun putTracks(key: String, page: ApiClient.TracksPage) {
        tracks[key] = Entry(page)
    }

    fun putMyPage(key: String, page: ApiClient.MyPageResult) {
        myPages[key] = Entry(page)
    }

    fun getMyPage(key: String): Entry<ApiClient.MyPageResult>? = myPages[key]

    fun getAlbum(key: String): Entry<ApiClient.AlbumPageResult>? = albums[key]

    fun putAlbum(key: String, page: ApiClient.AlbumPageResult) {
        albums[key] = Entry(page)
    }

    /**
     * Every cached page lists tracks with their favourite flag and count, and the favourites feed
     * changes its members, so after a toggle none of them is current.
     */
    fun invalidateFavoritesRelated() = clear()

    fun clear() {
        tracks.clear()
        myPages.clear()
        albums.clear()
    }
}
