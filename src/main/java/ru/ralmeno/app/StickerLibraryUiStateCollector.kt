/*
 * Collects sticker-library UI states and, for each one, refreshes the stickers tab of the media
 * panel for the active room and chat if the panel is visible. The state's contents are ignored,
 * and nothing happens unless both a room and a chat are active.
 */
package ru.ralmeno.app

import kotlinx.coroutines.flow.FlowCollector

internal class StickerLibraryUiStateCollector(private val activity: GrindChatShellActivity) : FlowCollector<ChatStickerLibraryUiState> {
        override suspend fun emit(uiState: ChatStickerLibraryUiState) {
                val room = activity.activeRoom
                val chat = activity.activeRoomChat
                if (room != null && chat != null) {
                        val target = activity.chatTargetFor(room, chat)
                        activity.refreshMediaPanelIfVisible(room, chat, target, EmojiPanelView.Tab.STICKERS)
                }
        }
}
