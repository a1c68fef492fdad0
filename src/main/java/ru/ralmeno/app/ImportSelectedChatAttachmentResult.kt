/*
 * Imports the picked attachment into the owner's draft store, then keeps any content lease's
 * permission alive, even when the import throws.
 */
package ru.ralmeno.app

import android.net.Uri

internal suspend fun GrindChatShellActivity.importSelectedChatAttachment(
    ownerAtLaunch: Long,
    uri: Uri,
    lease: ChatComposerRichContentReceiver.ContentLease?
): ChatAttachmentImportResult {
    return try {
        chatAttachmentDraftStore.import(ownerAtLaunch, uri)
    } finally {
        lease?.keepPermissionAlive()
    }
}
