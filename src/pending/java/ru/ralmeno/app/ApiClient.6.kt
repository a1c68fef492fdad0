package ru.ralmeno.app

class ApiClient(private val baseUrl: String) {
    /**
     * Unless set, token stays empty and user null, so check ok before reading them.
     */
    data class AuthResult(
        val ok: Boolean,
        val token: String = "",
        val user: AuthUser? = null,
        val error: String = "",
    )

    /**
     * When omitted, canUploadTracks defaults to true and isChatAdmin to false.
     */
    data class AuthUser(
        override val id: Long,
        override val email: String,
        override val displayName: String,
        override val role: String,
        override val avatarUrl: String,
        override val ownerDisplayName: String = "",
        override val canUploadTracks: Boolean = true,
        override val isChatAdmin: Boolean = false,
    ) : User

    data class AuthorsResult(
        val ok: Boolean,
        val authors: List<SearchArtist> = emptyList(),
        val error: String = "",
    )

    /**
     * Every field but ok has a default, so a failed result needs only ok and error; counts then
     * read zero and lists empty.
     */
    data class ContestPageResult(
        val ok: Boolean,
        val contestId: Long = 0L,
        val title: String = "Мясорубка",
        val rules: String = "",
        val status: String = "",
        val votingEnabled: Boolean = false,
        val contestFinished: Boolean = false,
        val isAuthenticated: Boolean = false,
        val isParticipant: Boolean = false,
        val votesCount: Int = 0,
        val maxRanks: Int = 0,
        val items: List<ContestTrack> = emptyList(),
        val voteBreakdown: List<ContestVoteBreakdownUser> = emptyList(),
        val error: String = "",
    )

}
