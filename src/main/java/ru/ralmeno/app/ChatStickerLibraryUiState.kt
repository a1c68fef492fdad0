/*
 * Holds one snapshot of the sticker library: a status, the item list and an error string. The
 * factories build each state. loading and error carry over existing items, so the list stays
 * visible while refreshing or after a failure, while loaded replaces the items. Only error sets a
 * non-empty error text.
 */
package ru.ralmeno.app

internal data class ChatStickerLibraryUiState(
    val status: Status = Status.IDLE,
    val items: List<ChatStickerLibraryItem> = emptyList(),
    val error: String = "",
) {
    enum class Status {
        IDLE,
        LOADING,
        LOADED,
        ERROR,
    }

    companion object {
        fun idle(): ChatStickerLibraryUiState = ChatStickerLibraryUiState()

        fun loading(
            existing: List<ChatStickerLibraryItem> = emptyList(),
        ): ChatStickerLibraryUiState {
            return ChatStickerLibraryUiState(
                status = Status.LOADING,
                items = existing,
            )
        }

        fun loaded(
            items: List<ChatStickerLibraryItem>,
        ): ChatStickerLibraryUiState {
            return ChatStickerLibraryUiState(
                status = Status.LOADED,
                items = items,
            )
        }

        fun error(
            existing: List<ChatStickerLibraryItem>,
            error: String,
        ): ChatStickerLibraryUiState {
            return ChatStickerLibraryUiState(
                status = Status.ERROR,
                items = existing,
                error = error,
            )
        }
    }
}
