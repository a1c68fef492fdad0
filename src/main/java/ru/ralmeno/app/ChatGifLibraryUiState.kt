package ru.ralmeno.app

/**
 * State of the built-in GIF library shown in the media panel. error stays empty unless status is
 * ERROR.
 */
data class ChatGifLibraryUiState(
    val status: Status = Status.IDLE,
    val items: List<ChatGifLibraryItem> = emptyList(),
    val error: String = "",
) {
    enum class Status {
        IDLE,
        LOADING,
        LOADED,
        ERROR,
    }

    companion object {
        fun idle(): ChatGifLibraryUiState = ChatGifLibraryUiState()

        /**
         * Keeps the current items so the grid stays filled while a reload runs.
         */
        fun loading(existing: List<ChatGifLibraryItem> = emptyList()): ChatGifLibraryUiState =
            ChatGifLibraryUiState(status = Status.LOADING, items = existing)

        fun loaded(items: List<ChatGifLibraryItem>): ChatGifLibraryUiState =
            ChatGifLibraryUiState(status = Status.LOADED, items = items)

        /**
         * Keeps the previous items so a failed reload does not empty the grid.
         */
        fun error(existing: List<ChatGifLibraryItem>, error: String): ChatGifLibraryUiState =
            ChatGifLibraryUiState(status = Status.ERROR, items = existing, error = error)
    }
}
