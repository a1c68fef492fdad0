/*
 * Loads direct messages for the found room unless the activity is finishing or destroyed.
 */
package ru.ralmeno.app

internal fun GrindChatShellActivity.loadDirectRoomIfActive(found: ChatNativeApiClient.Room) {
        if (!isFinishing && !isDestroyed) {
                loadDirectMessages(found)
        }
}
