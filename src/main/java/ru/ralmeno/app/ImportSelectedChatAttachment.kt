/*
 * Runs an attachment import on the IO dispatcher, then checks that the request token, navigation
 * token, account and chat target captured at launch are all still current. Results from a stale
 * launch have their draft deleted, and failed imports show an error message. A successful import
 * replaces the selected draft, updates the attachment surface in place or falls back to rebuilding
 * the composer, and focuses the input.
 */
package ru.ralmeno.app

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun GrindChatShellActivity.importSelectedChatAttachment(
    requestToken: Long,
    navigationToken: Long,
    ownerAtLaunch: Long,
    targetAtLaunch: ChatTarget,
    uri: Uri,
    lease: ChatComposerRichContentReceiver.ContentLease,
) {
    val result = withContext(Dispatchers.IO) {
        importChatAttachmentResult(
            ownerAppUserId = ownerAtLaunch,
            uri = uri,
            lease = lease,
        )
    }
    // The import is stale if another request, navigation, account or chat took over meanwhile.
    if (
        requestToken != chatAttachmentImportRequestToken ||
        navigationToken != chatNavigationRequestToken ||
        currentLocalCacheOwnerAppUserId() != ownerAtLaunch ||
        currentChatTarget != targetAtLaunch
    ) {
        // The new draft is deleted because nothing will reference it, so it does not linger in the
        // store.
        chatAttachmentDraftStore.delete(result.draft)
        return
    }
    if (!result.ok || result.draft == null) {
        showMessageActionUnavailable(chatAttachmentImportErrorText(result.error))
        return
    }
    val previous = selectedChatAttachment
    selectedChatAttachment = result.draft
    // The old draft is deleted only after the field points at the new one, so the field never
    // holds a deleted draft.
    chatAttachmentDraftStore.delete(previous)
    val room = activeRoom
    val chat = activeRoomChat
    // The composer is rebuilt only when a room and chat are active and the in-place surface update
    // reports failure.
    if (room != null && chat != null && !updateSelectedChatAttachmentSurfaceInPlace(result.draft)) {
        refreshComposerOnly(room, chat)
    }
    composerInput?.requestFocus()
}
