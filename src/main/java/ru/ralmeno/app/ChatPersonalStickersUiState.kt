/*
 * Immutable UI state for a chat's personal sticker packs, built through companion factories that
 * each set a status and supply the pack list and selection. Limits and error keep their defaults
 * unless a factory passes them.
 */
package ru.ralmeno.app

data class ChatPersonalStickersUiState(
    val status: Status = Status.IDLE,
    val packs: List<ChatPersonalStickerPack> = emptyList(),
    val selectedPackId: Long? = null,
    val limits: ChatPersonalStickerLimits = ChatPersonalStickerLimits(),
    val error: String = ""
) {
    enum class Status {
        IDLE,
        LOADING,
        LOADED,
        ERROR
    }

    /**
     * Looks up the pack by selectedPackId and falls back to the first pack when the id is null or
     * matches nothing. It is null only when packs is empty.
     */
    val selectedPack: ChatPersonalStickerPack?
        get() = packs.firstOrNull { it.id == selectedPackId } ?: packs.firstOrNull()

    companion object {
        fun idle(): ChatPersonalStickersUiState = ChatPersonalStickersUiState()

        fun loading(
            existing: List<ChatPersonalStickerPack> = emptyList(),
            selectedId: Long? = null
        ): ChatPersonalStickersUiState {
            return ChatPersonalStickersUiState(
                status = Status.LOADING,
                packs = existing,
                selectedPackId = selectedId
            )
        }

        fun loaded(
            packs: List<ChatPersonalStickerPack>,
            selectedId: Long? = null,
            limits: ChatPersonalStickerLimits = ChatPersonalStickerLimits()
        ): ChatPersonalStickersUiState {
            // With no selectedId given, selection defaults to the first pack's id, or stays null
            // for an empty list.
            return ChatPersonalStickersUiState(
                status = Status.LOADED,
                packs = packs,
                selectedPackId = selectedId ?: packs.firstOrNull()?.id,
                limits = limits
            )
        }

        // Keeps the given packs and selection next to the message. Limits reset to the default
        // instance, as in loading().
        fun error(
            existing: List<ChatPersonalStickerPack>,
            error: String,
            selectedId: Long? = null
        ): ChatPersonalStickersUiState {
            return ChatPersonalStickersUiState(
                status = Status.ERROR,
                packs = existing,
                selectedPackId = selectedId,
                error = error
            )
        }
    }
}
