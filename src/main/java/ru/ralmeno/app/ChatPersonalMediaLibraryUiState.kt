/*
 * Immutable screen state for the personal media library, pairing a load status with the items
 * shown and an error text. The loading and error builders carry the existing items along, so the
 * list stays visible while reloading or after a failure, and only loaded replaces it.
 */
package ru.ralmeno.app

data class ChatPersonalMediaLibraryUiState(
    val status: Status = Status.IDLE,
    val items: List<ChatPersonalMediaItem> = emptyList(),
    val error: String = ""
) {
    enum class Status { IDLE, LOADING, LOADED, ERROR }

    companion object {
        fun idle(): ChatPersonalMediaLibraryUiState = ChatPersonalMediaLibraryUiState()

        fun loading(existing: List<ChatPersonalMediaItem> = emptyList()): ChatPersonalMediaLibraryUiState =
            ChatPersonalMediaLibraryUiState(status = Status.LOADING, items = existing)

        fun loaded(items: List<ChatPersonalMediaItem>): ChatPersonalMediaLibraryUiState =
            ChatPersonalMediaLibraryUiState(status = Status.LOADED, items = items)

        fun error(existing: List<ChatPersonalMediaItem>, error: String): ChatPersonalMediaLibraryUiState =
            ChatPersonalMediaLibraryUiState(status = Status.ERROR, items = existing, error = error)
    }
}
