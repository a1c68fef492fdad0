/*
 * Skips a rebuild only when the target is unchanged, the message list is attached and the messages
 * are equal. It then compares just the pinned message to choose between plain acceptance and a pin
 * update.
 */
package ru.ralmeno.app

internal object ChatInitialSnapshotRenderGate {
    internal fun decide(
        sameTarget: Boolean,
        messageListAttached: Boolean,
        currentMessages: List<ChatNativeApiClient.Message>,
        nextDisplayMessages: List<ChatNativeApiClient.Message>,
        currentPinnedMessage: ChatNativeApiClient.PinnedMessage?,
        nextPinnedMessage: ChatNativeApiClient.PinnedMessage?,
    ): ChatInitialSnapshotRenderDecision {
        if (sameTarget && messageListAttached && currentMessages == nextDisplayMessages) {
            return if (currentPinnedMessage == nextPinnedMessage) {
                ChatInitialSnapshotRenderDecision.ACCEPT_WITHOUT_REBUILD
            } else {
                ChatInitialSnapshotRenderDecision.UPDATE_PIN_WITHOUT_REBUILD
            }
        }
        // Any other mismatch, including a detached list, forces a full rebuild.
        return ChatInitialSnapshotRenderDecision.FULL_REBUILD
    }
}
