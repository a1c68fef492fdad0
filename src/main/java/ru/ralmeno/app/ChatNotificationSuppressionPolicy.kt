package ru.ralmeno.app

/**
 * Правило подавления server-push уведомления по активной комнате.
 *
 * Уведомление подавляется только когда приложение на переднем плане, слой чата видим,
 * а входящие room id и room chat id совпадают с активными.
 */
internal object ChatNotificationSuppressionPolicy {
    internal fun shouldSuppress(
        snapshot: ChatForegroundState.Snapshot,
        incomingRoomId: Long,
        incomingRoomChatId: Long,
        runtimeAllowsSuppression: Boolean = true
    ): Boolean {
        if (!runtimeAllowsSuppression) return false
        if (!snapshot.appInForeground || !snapshot.chatLayerVisible) return false

        // A room id of zero or less never suppresses; a negative incoming chat id is compared as
        // 0, so -5 matches active chat id 0.
        return incomingRoomId > 0L &&
            snapshot.activeRoomId == incomingRoomId &&
            snapshot.activeRoomChatId == incomingRoomChatId.coerceAtLeast(0L)
    }
}
