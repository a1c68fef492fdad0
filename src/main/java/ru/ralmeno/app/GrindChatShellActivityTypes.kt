package ru.ralmeno.app

/**
 * How showMessages commits a new message list. INITIAL is the first open of a chat, which has its
 * own single-commit path; the others map onto ChatTextRecyclerSnapshotCommitPolicy.Mode.
 */
enum class MessageRenderMode {
    INITIAL,
    /** Background refresh: the viewport stays where the user left it, no scroll is forced. */
    SILENT,
    /** User-visible rebuild that restores the current anchor row. */
    PRESERVE_SCROLL,
    /** After the user's own send: the list jumps to the newest row. */
    FORCE_BOTTOM,
}

/**
 * Optimistic row of a text message that is durably queued but not yet confirmed; serverMessageId
 * stays 0 until the server has accepted it.
 */
internal data class PendingOutgoingMessage(
    val message: ChatNativeApiClient.Message,
    val serverMessageId: Long,
)

/** Mention participants are cached per owner and chat, so a sign-out never leaks a list. */
internal data class MentionParticipantsCacheKey(
    val ownerAppUserId: Long,
    val roomId: Long,
    val roomChatId: Long,
)

internal data class MentionParticipantsCacheEntry(
    val participants: List<ChatNativeApiClient.MentionParticipant>,
    val loadedAtElapsedMs: Long,
)
