/*
 * Forwards moderation-action updates to a callback until release drops it; later updates are
 * silently ignored.
 */
package ru.ralmeno.app

internal class ChatAvatarActionsPopupHandle(
    private var moderationUpdater: ((ChatAvatarModerationAction?) -> Unit)?
) {
    internal fun updateModerationAction(action: ChatAvatarModerationAction?) {
        moderationUpdater?.invoke(action)
    }

    internal fun release() {
        moderationUpdater = null
    }
}
