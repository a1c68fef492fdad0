/*
 * Keeps two separately loaded views of personal stickers, the user's packs with a selected pack
 * and the saved-sticker library, each as a private MutableStateFlow exposed read-only. load and
 * loadSaved fetch through ChatPersonalStickerApiClient on the main dispatcher, keep the previous
 * data visible while loading or after an error, and allow one fetch per view at a time. The
 * mutating calls each launch their own coroutine and, on success, force a reload of the matching
 * view before calling back. On failure the state is left alone and the callback gets false with an
 * error string.
 */
package ru.ralmeno.app

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChatPersonalStickerController(
    private val scope: CoroutineScope,
) {
    private val _uiState = MutableStateFlow(ChatPersonalStickersUiState.idle())
    val uiState: StateFlow<ChatPersonalStickersUiState> = _uiState.asStateFlow()

    private val _savedUiState = MutableStateFlow(ChatStickerLibraryUiState.idle())
    internal val savedUiState: StateFlow<ChatStickerLibraryUiState> = _savedUiState.asStateFlow()

    /**
     * These jobs allow one fetch per view at a time; a forced refresh asked for while a fetch is
     * still active is dropped, not queued.
     */
    private var loadJob: Job? = null
    private var loadSavedJob: Job? = null

    fun load(forceRefresh: Boolean = false) {
        // Only a LOADED status short-circuits an unforced call, so an idle, loading or error state
        // still fetches, subject to the job check below.
        if (!forceRefresh && _uiState.value.status == ChatPersonalStickersUiState.Status.LOADED) return
        if (loadJob?.isActive == true) return
        // The packs and selection are captured before launching so the loading and error states
        // keep showing the old list instead of an empty one.
        val currentPacks = _uiState.value.packs
        val currentSelectedId = _uiState.value.selectedPackId
        _uiState.value = ChatPersonalStickersUiState.loading(currentPacks, currentSelectedId)
        loadJob = scope.launch(Dispatchers.Main) {
            val result = ChatPersonalStickerApiClient.list()
            if (result.ok) {
                // Keep the current selection if that pack still exists, otherwise fall back to the first pack
                val nextSelectedId = currentSelectedId
                    ?.takeIf { selected -> result.packs.any { it.id == selected } }
                    ?: result.packs.firstOrNull()?.id
                // Example: with pack 7 selected and a result of packs 3 and 5, the selection
                // becomes 3; with an empty result it becomes null.
                _uiState.value = ChatPersonalStickersUiState.loaded(
                    packs = result.packs,
                    selectedId = nextSelectedId,
                    limits = result.limits,
                )
            } else {
                // A failed fetch keeps the earlier packs and selection, so the UI can show the
                // error over stale data.
                _uiState.value = ChatPersonalStickersUiState.error(
                    existing = currentPacks,
                    error = result.error,
                    selectedId = currentSelectedId,
                )
            }
        }
    }

    fun loadSaved(forceRefresh: Boolean = false) {
        if (!forceRefresh && _savedUiState.value.status == ChatStickerLibraryUiState.Status.LOADED) return
        if (loadSavedJob?.isActive == true) return
        val currentItems = _savedUiState.value.items
        // As with packs, the old items stay in place while the saved library reloads.
        _savedUiState.value = ChatStickerLibraryUiState.loading(currentItems)
        loadSavedJob = scope.launch(Dispatchers.Main) {
            val result = ChatPersonalStickerApiClient.listSaved()
            if (result.ok) {
                _savedUiState.value = ChatStickerLibraryUiState.loaded(result.items)
            } else {
                _savedUiState.value = ChatStickerLibraryUiState.error(currentItems, result.error)
            }
        }
    }

    fun saveSticker(
        mediaLibraryId: Long,
        onResult: (Boolean, String) -> Unit,
    ) {
        scope.launch(Dispatchers.Main) {
            val result = ChatPersonalStickerApiClient.saveSticker(mediaLibraryId)
            if (result.ok) {
                // loadSaved sets its loading state right away and fetches in a new coroutine, so
                // onResult runs before the refreshed list arrives.
                loadSaved(forceRefresh = true)
                onResult(true, "")
            } else {
                onResult(
                    false,
                    when {
                        result.exclusive -> "exclusive"
                        result.message.isNotBlank() -> result.message
                        result.error.isNotBlank() -> result.error
                        else -> "save_failed"
                    },
                )
            }
        }
    }

    fun deleteSavedSticker(
        mediaLibraryId: Long,
        onResult: (Boolean, String) -> Unit,
    ) {
        scope.launch(Dispatchers.Main) {
            // This client call yields only a Boolean, so a failure always reports the fixed
            // "delete_failed".
            val ok = ChatPersonalStickerApiClient.deleteSavedSticker(mediaLibraryId)
            if (ok) {
                loadSaved(forceRefresh = true)
                onResult(true, "")
            } else {
                onResult(false, "delete_failed")
            }
        }
    }

    fun toggleSavedSticker(
        mediaLibraryId: Long,
        onResult: (Boolean, Boolean, String) -> Unit,
    ) {
        scope.launch(Dispatchers.Main) {
            val result = ChatPersonalStickerApiClient.toggleSavedSticker(mediaLibraryId)
            if (result.ok) {
                loadSaved(forceRefresh = true)
                onResult(true, result.saved, "")
            } else {
                // On failure the saved flag is always reported as false and the error string is
                // passed on as it came, even if blank.
                onResult(false, false, result.error)
            }
        }
    }

    fun selectPack(packId: Long) {
        val current = _uiState.value
        // Reselecting the current pack does nothing, so collectors see no new value; the id is not
        // checked against the loaded packs.
        if (current.selectedPackId == packId) return
        _uiState.value = current.copy(selectedPackId = packId)
    }

    fun createPack(name: String, onResult: (Boolean, String) -> Unit) {
        scope.launch(Dispatchers.Main) {
            val result = ChatPersonalStickerApiClient.createPack(name)
            if (result.ok) {
                // A forced reload refetches every pack, and load keeps the current selection only
                // if that pack is still in the result.
                load(forceRefresh = true)
                onResult(true, "")
            } else {
                onResult(false, result.error)
            }
        }
    }

    fun renamePack(packId: Long, name: String, onResult: (Boolean, String) -> Unit) {
        scope.launch(Dispatchers.Main) {
            val result = ChatPersonalStickerApiClient.renamePack(packId, name)
            if (result.ok) {
                load(forceRefresh = true)
                onResult(true, "")
            } else {
                onResult(false, result.error)
            }
        }
    }

    fun deletePack(packId: Long, onResult: (Boolean, String) -> Unit) {
        scope.launch(Dispatchers.Main) {
            val result = ChatPersonalStickerApiClient.deletePack(packId)
            if (result.ok) {
                // If the deleted pack was selected, the reload moves the selection to the first
                // remaining pack.
                load(forceRefresh = true)
                onResult(true, "")
            } else {
                onResult(false, result.error)
            }
        }
    }

    fun deleteSticker(mediaLibraryId: Long, onResult: (Boolean, String) -> Unit) {
        scope.launch(Dispatchers.Main) {
            val result = ChatPersonalStickerApiClient.deleteSticker(mediaLibraryId)
            if (result.ok) {
                load(forceRefresh = true)
                onResult(true, "")
            } else {
                onResult(false, result.error)
            }
        }
    }

    fun uploadStickers(
        context: Context,
        packId: Long,
        uris: List<Uri>,
        onResult: (Boolean, String) -> Unit,
    ) {
        scope.launch(Dispatchers.Main) {
            // All URIs go in a single call that gives one result, so the callback reports the
            // whole batch, not each file.
            val result = ChatPersonalStickerApiClient.uploadStickers(
                context = context,
                packId = packId,
                uris = uris,
            )
            if (result.ok) {
                load(forceRefresh = true)
                onResult(true, "")
            } else {
                onResult(false, result.error)
            }
        }
    }
}
