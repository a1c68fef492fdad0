package ru.ralmeno.app

class ApiClient {

    /**
     * personalRating is the only var and counts in equals and hashCode, so changing it moves a
     * track stored in a hash set or map.
     */
    data class ContestTrack(
        val track: Track,
        val publicNumber: Int,
        val authors: String,
        val isOwn: Boolean,
        val voteRank: Int,
        var personalRating: Int = 0,
        val createdAt: String = "",
        val resultPlace: Int = 0,
        val resultPoints: Int = 0,
        val resultVotes: Int = 0
    )

    data class ContestVoteBreakdownItem(
        val voteRank: Int,
        val trackId: Long = 0L,
        val publicNumber: Int,
        val trackTitle: String,
        val trackAuthors: String
    )

    data class ContestVoteBreakdownUser(
        val voterId: Long,
        val voterName: String,
        val items: List<ContestVoteBreakdownItem> = emptyList()
    )

    /**
     * Every field but ok has a default, so a result can be built from ok alone.
     */
    data class ContestVoteResult(
        val ok: Boolean,
        val votesCount: Int = 0,
        val rank: Int = 0,
        val maxRanks: Int = 0,
        val error: String = ""
    )

    data class DeleteTrackResult(
        val ok: Boolean,
        val trackId: Long = 0L,
        val error: String = ""
    )

    data class EditTrackResult(
        val ok: Boolean,
        val track: Track? = null,
        val error: String = ""
    )

}
