/*
 * Builds the createChat call for a room. The owner id and the cleaned title pass through
 * unchanged. The slug and description field texts are trimmed, and become empty when null.
 */
package ru.ralmeno.app

import android.widget.EditText

internal suspend fun ChatAdminRoomManagementCoordinator.createChatRequest(
    room: ChatAdminRoomManagementApiClient.Room,
    cleanTitle: String,
    slug: EditText,
    description: EditText
): ChatAdminRoomManagementApiClient.ActionResult = ChatAdminRoomManagementApiClient.createChat(
    ownerAppUserId,
    room.id,
    cleanTitle,
    slug.text?.toString().orEmpty().trim(),
    description.text?.toString().orEmpty().trim()
)
