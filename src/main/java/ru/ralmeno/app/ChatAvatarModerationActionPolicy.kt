/*
 * Maps each moderation action to its label and icon; ban is flagged dangerous, unban is not.
 */
package ru.ralmeno.app

internal object ChatAvatarModerationActionPolicy {
    /**
     * The when is exhaustive, so a new enum value will not compile until it has a spec here.
     */
    internal fun spec(action: ChatAvatarModerationAction): ChatAvatarModerationActionSpec =
        when (action) {
            ChatAvatarModerationAction.BAN -> ChatAvatarModerationActionSpec(
                label = "Заблокировать",
                iconRes = R.drawable.ic_chat_block_premium,
                danger = true
            )
            ChatAvatarModerationAction.UNBAN -> ChatAvatarModerationActionSpec(
                label = "Разблокировать",
                iconRes = R.drawable.ic_chat_unblock_premium,
                danger = false
            )
        }
}
