/*
 * Suspending extension that reloads a target's messages by delegating straight to
 * loadMessagesForTarget.
 */
package ru.ralmeno.app

private suspend fun GrindChatShellActivity.refreshMessagesForTarget(targetAtStart: ChatTarget): ChatNativeApiClient.MessagesResult {
    return loadMessagesForTarget(targetAtStart)
}
