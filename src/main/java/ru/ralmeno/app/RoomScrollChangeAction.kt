/*
 * Binds a scroll view, target, room and chat into a (scrollY, oldScrollY) callback that passes
 * both offsets to handleRoomScrollChange and returns its result.
 */
package ru.ralmeno.app

import android.widget.ScrollView

internal class RoomScrollChangeAction(
    val activity: GrindChatShellActivity,
    val scrollView: ScrollView,
    val target: ChatTarget,
    val room: ChatNativeApiClient.Room,
    val chat: ChatNativeApiClient.RoomChat
) : (Int, Int) -> Any? {
    override fun invoke(scrollY: Int, oldScrollY: Int): Any? {
        return GrindChatShellActivity.handleRoomScrollChange(this.activity, this.scrollView, this.target, this.room, this.chat, scrollY, oldScrollY)
    }
}
