/*
 * Removes one server account's local chat data. Process-wide caches, the ghost-mode state and the
 * media request authorization are reset first. Then each per-owner store, file directory and
 * memory cache is cleared. Finally the pending media actions are deleted from the database.
 * clearOwner suspends only for that last database step, which runs on the IO dispatcher. Every
 * earlier step runs on the caller's thread.
 */
package ru.ralmeno.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ChatAccountLocalDataCleaner(context: Context) {
    /**
     * The application context keeps the stores from holding on to an Activity or other short-lived
     * context.
     */
    private val appContext = context.applicationContext
    private val outgoingQueueStore = ChatOutgoingQueueStore.getInstance(appContext)
    private val outgoingMediaFileStore = ChatOutgoingMediaFileStore(appContext)
    private val attachmentDraftStore = ChatAttachmentDraftStore(appContext)
    private val pinnedMessageStore = ChatPinnedMessageStore(appContext)
    private val roomMuteStateStore = ChatRoomMuteStateStore(appContext)
    /**
     * These two come from shared getters rather than being built per cleaner, so clearing them
     * affects every user of that shared object.
     */
    private val durableMediaActionDatabase = ChatDurableMediaActionDatabase.get(appContext)
    private val localCacheRuntimeWriter = ChatLocalCacheRuntimeWriter.get(appContext)
    private val directoryStore = ChatDirectoryStore(appContext)
    private val contactsStore = ChatContactsStore(appContext)
    private val settingsStore = ChatSettingsStore(appContext)
    private val customWallpaperStore = ChatCustomWallpaperStore(appContext)
    private val messageMediaDiskCache = ChatMessageMediaDiskCache(appContext)
    private val mediaGeometryHintStore = ChatMediaGeometryHintStore(appContext)
    private val activeMessagesCursorStore = ChatActiveMessagesCursorStore(appContext)

    /** Очищает app-private данные одного серверного аккаунта. Очередь отправки затирается прежде общего кэша. */
    suspend fun clearOwner(ownerAppUserId: Long) {
        // Non-positive ids never name a real account, so nothing is touched.
        if (ownerAppUserId <= 0L) return
        // The cached chat user id, the ghost mode and the media authorization are dropped before
        // any store, so no later step runs while they still point at this account.
        ChatNativeApiClient.clearCachedChatUserId(ownerAppUserId)
        ChatGhostModeStore.reset(ownerAppUserId)
        ChatMediaRequestAuthorization.clearOwner(ownerAppUserId)
        outgoingQueueStore.clearOwner(ownerAppUserId)
        outgoingMediaFileStore.clearOwner(ownerAppUserId)
        attachmentDraftStore.clearOwner(ownerAppUserId)
        // The library store is built only here. A null directory from safeOwnerDirectory means
        // there is nothing to delete, and the call is skipped.
        ChatPersonalMediaLibraryStore(appContext)
            .safeOwnerDirectory(ownerAppUserId, false)
            ?.deleteRecursively()
        pinnedMessageStore.clearOwner(ownerAppUserId)
        roomMuteStateStore.clearOwner(ownerAppUserId)
        localCacheRuntimeWriter.clearOwner(ownerAppUserId)
        directoryStore.clearOwner(ownerAppUserId)
        // The repository's memory is invalidated right after its directory store is cleared, so
        // the removed entries are not served again from memory.
        ChatDirectoryRepository.invalidateOwnerMemoryIfInitialized(ownerAppUserId)
        contactsStore.clearOwner(ownerAppUserId)
        customWallpaperStore.clearOwner(ownerAppUserId)
        messageMediaDiskCache.clearOwner(ownerAppUserId)
        mediaGeometryHintStore.clearOwner(ownerAppUserId)
        activeMessagesCursorStore.clearOwner(ownerAppUserId)
        settingsStore.clearOwner(ownerAppUserId)
        // Like the directory repository, the contacts memory is dropped only after its backing
        // store is empty.
        ChatContactsRepository.invalidateOwnerMemoryIfInitialized(ownerAppUserId)
        // Отложенные медиа-действия владельца удаляются из БД в фоновом потоке.
        withContext(Dispatchers.IO) { durableMediaActionDatabase.clearOwner(ownerAppUserId) }
    }
}
