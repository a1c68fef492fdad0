package ru.ralmeno.app

class ChatNativeApiClient {
    /**
     * authors defaults to empty, so it can be empty even when count is above zero.
     */
    data class Reaction(
        val key: String,
        val emoji: String,
        val count: Int,
        val mine: Boolean,
        val authors: List<ReactionAuthor> = emptyList()
    )

    /**
     * Only id and question lack defaults, so a Poll can be built from those two alone;
     * correctOptionId and closedAt stay null unless given.
     */
    data class Poll(
        val id: Long,
        val messageId: Long = 0L,
        val creatorUserId: Long = 0L,
        val question: String,
        val isAnonymous: Boolean = true,
        val allowsMultipleAnswers: Boolean = false,
        val isQuiz: Boolean = false,
        val correctOptionId: Int? = null,
        val isClosed: Boolean = false,
        val closedAt: String? = null,
        val totalVotes: Int = 0,
        val totalVoters: Int = 0,
        val myVotes: List<Int> = emptyList(),
        val hasVoted: Boolean = false,
        val options: List<PollOption> = emptyList()
    )

    data class PollOption(
        val id: Int,
        val text: String,
        val votesCount: Int = 0,
        val percent: Int = 0,
        val isVoted: Boolean = false
    )

    /**
     * poll is nullable; messageId and pollId default to 0 when not supplied.
     */
    data class PollResult(
        val ok: Boolean,
        val poll: Poll? = null,
        val messageId: Long = 0L,
        val pollId: Long = 0L,
        val error: String = ""
    )

    data class ReactionAuthor(
        val userId: Long,
        val name: String,
        val avatarUrl: String,
        val initial: String,
        val isMe: Boolean
    )

}
