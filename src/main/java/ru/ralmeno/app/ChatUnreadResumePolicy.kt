package ru.ralmeno.app

/**
 * Whether an opening chat resumes at the server's first unread message. When enabled, the
 * initial open marks everything before firstUnreadMessageId as read and places the unread
 * divider there.
 */
internal object ChatUnreadResumePolicy {
    data class Decision(
        val enabled: Boolean,
        val firstUnreadMessageId: Long
    )
}
