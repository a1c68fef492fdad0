package ru.ralmeno.app

class ApiClient(
    private val storage: AppStorage,
    private val supabase: SupabaseClient
) {
    data class TracksPage(val items: List<Track>, val hasMore: Boolean, val error: String = "", val pageVersion: String = "")
    /**
     * showRights defaults to true, so a result built without setting it still shows the rights
     * fields.
     */
    data class TrackLyricsResult(
        val ok: Boolean,
        val trackId: Long = 0L,
        val title: String = "",
        val artist: String = "",
        val hasLyrics: Boolean = false,
        val lyrics: String = "",
        val showRights: Boolean = true,
        val rightsNotice: String = "",
        val rightsOwner: String = "",
        val error: String = ""
    )

    data class UploadArtist(
        val artistProfileId: Long,
        val displayName: String,
        val avatarUrl: String = "",
        val isPrimary: Boolean = false
    )

    data class UploadArtistsResult(val ok: Boolean, val artists: List<UploadArtist> = emptyList(), val error: String = "")
    data class UploadTrackResult(val ok: Boolean, val trackId: Long = 0L, val publicNumber: Int = 0, val error: String = "")
    interface User {
        val id: Long
        val email: String
        val displayName: String
        val role: String
        val avatarUrl: String
        val ownerDisplayName: String
        val canUploadTracks: Boolean
        val isChatAdmin: Boolean

        companion object {
            /**
             * Lets callers write User(...) as if it were a constructor, and it returns an
             * AuthUser. Omitted arguments give role "user" and canUploadTracks true, so upload is
             * allowed unless turned off.
             */
            operator fun invoke(
                id: Long = 0L,
                email: String = "",
                displayName: String = "",
                role: String = "user",
                avatarUrl: String = "",
                ownerDisplayName: String = "",
                canUploadTracks: Boolean = true,
                isChatAdmin: Boolean = false
            ): AuthUser = AuthUser(id, email, displayName, role, avatarUrl, ownerDisplayName, canUploadTracks, isChatAdmin)
        }
    }
}
