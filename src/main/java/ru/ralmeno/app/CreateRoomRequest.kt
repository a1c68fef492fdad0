/*
 * Turns the create-room form into a createRoom call. The slug and description texts are trimmed,
 * and empty when null. The checkbox state becomes the secret flag.
 */
package ru.ralmeno.app

import android.widget.CheckBox
import android.widget.EditText

internal suspend fun ChatAdminRoomManagementCoordinator.createRoomRequest(
    cleanTitle: String,
    slug: EditText,
    description: EditText,
    secret: CheckBox
): ChatAdminRoomManagementApiClient.ActionResult = ChatAdminRoomManagementApiClient.createRoom(
    ownerAppUserId,
    cleanTitle,
    slug.text?.toString().orEmpty().trim(),
    description.text?.toString().orEmpty().trim(),
    secret.isChecked
)
