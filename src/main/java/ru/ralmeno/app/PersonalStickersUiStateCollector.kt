/*
 * Collects personal-sticker UI states and, for each one, refreshes the stickers tab of the media
 * panel for the current active room and chat if the panel is visible. The emitted state itself is
 * not read, and nothing happens unless both a room and a chat are active.
 */
package ru.ralmeno.app

import kotlinx.coroutines.flow.FlowCollector

internal class PersonalStickersUiStateCollector(private val activity: GrindChatShellActivity) : FlowCollector<ChatPersonalStickersUiState> {
        override suspend fun emit(uiState: ChatPersonalStickersUiState) {
                val room = activity.activeRoom
                val chat = activity.activeRoomChat
                if (room != null && chat != null) {
                        val target = activity.chatTargetFor(room, chat)
                        activity.refreshMediaPanelIfVisible(room, chat, target, EmojiPanelView.Tab.STICKERS)
                }
        }
}
