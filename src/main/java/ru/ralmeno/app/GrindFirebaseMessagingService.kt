/*
 * Handles Firebase Cloud Messaging callbacks by turning chat pushes into notification and
 * unread-count work. A new token goes to ChatFcmTokenManager. Each message is parsed into
 * ChatPushPayload and dropped unless it is a supported chat notification owned by the current
 * session. A chat_read push cancels notifications up to the read id. Other types are recorded for
 * diagnostics, then either suppressed for a foreground chat or posted, and then followed by auth
 * and unread refreshes. Deleted-message callbacks only record the event and refresh state.
 */
package ru.ralmeno.app

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class GrindFirebaseMessagingService : FirebaseMessagingService() {
    private companion object {
        private const val TAG = "GrindFcmService"
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        ChatFcmTokenManager.handleNewToken(applicationContext, token)
        if (isDebugBuild()) Log.d(TAG, "FCM token received")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        ApiClient.init(applicationContext)
        val payload = ChatPushPayload.parse(remoteMessage.data)
        if (isDebugBuild()) {
            Log.d(TAG, "FCM message received type=${payload.type} dataKeys=${remoteMessage.data.keys}")
        }
        if (!payload.isSupportedChatNotification) return
        if (!ChatFcmTokenManager.ownsPushForCurrentSession(applicationContext, payload)) {
            if (isDebugBuild()) Log.d(TAG, "FCM notification suppressed: owner boundary mismatch")
            return
        }
        if (payload.type == "chat_read") {
            val lastReadId = payload.lastReadMessageId
            // A non-positive id counts as absent, so nothing is cancelled, but auth and unread
            // state are still refreshed.
            if (lastReadId > 0L) {
                ChatNotificationHelper.cancelNotificationsUpToMessageId(
                    applicationContext,
                    lastReadId
                )
            }
            ChatGlobalMessageNotifier.refreshAuthState(applicationContext)
            ChatGlobalMessageNotifier.requestUnreadRefresh("fcm_chat_read")
            // chat_read ends here, so it never reaches the diagnostics, posting or pre-sync steps.
            return
        }
        // Foreground state and runtime visibility are captured once, so diagnostics and the
        // suppression check both see the same snapshot.
        val foregroundSnapshot = ChatForegroundState.snapshot()
        val runtimeVisibility = ChatNotificationRuntimeVisibility.capture(applicationContext)
        ChatPushDeliveryDiagnostics.recordReceived(
            context = applicationContext,
            remoteMessage = remoteMessage,
            payload = payload,
            foreground = foregroundSnapshot
        )
        // Only message_new_v5 can be suppressed. That happens when
        // ChatNotificationSuppressionPolicy, given the snapshot, the incoming room ids and the
        // runtime flag, says so. Every other supported type goes straight to
        // showGenericChatNotification.
        val suppressedByForeground =
            payload.type == "message_new_v5" &&
                ChatNotificationSuppressionPolicy.shouldSuppress(
                    snapshot = foregroundSnapshot,
                    incomingRoomId = payload.roomId,
                    incomingRoomChatId = payload.roomChatId,
                    runtimeAllowsSuppression = runtimeVisibility.allowsActiveChatSuppression
                )
        // A suppressed message still gets a PostResult (SUPPRESSED_FOREGROUND), so diagnostics
        // record exactly one outcome per message.
        val postResult = if (suppressedByForeground) {
            ChatNotificationHelper.PostResult.SUPPRESSED_FOREGROUND
        } else {
            ChatNotificationHelper.showGenericChatNotification(
                context = applicationContext,
                roomId = payload.roomId,
                roomChatId = payload.roomChatId,
                messageId = payload.messageId,
                pushReason = payload.pushReason,
                title = payload.notificationTitle,
                body = payload.notificationBody,
                senderUserId = payload.senderUserId,
                senderName = payload.senderName,
                senderAvatarUrl = payload.senderAvatarUrl,
                chatTitle = payload.chatTitle,
                messagePreview = payload.messagePreview,
                eventTimestampMs = payload.serverSentAtMs,
                serverSoundEnabled = payload.notificationSoundEnabled
            )
        }
        ChatPushDeliveryDiagnostics.recordNotificationResult(
            context = applicationContext,
            payload = payload,
            result = postResult,
            suppressed = suppressedByForeground
        )
        ChatGlobalMessageNotifier.refreshAuthState(applicationContext)
        // The unread refresh runs only when a notification was attempted; a suppressed message
        // skips it.
        if (!suppressedByForeground) {
            ChatGlobalMessageNotifier.requestUnreadRefresh("fcm_message_new")
        }
        // The pre-sync runs for every message_new_v5, whether it was suppressed or not.
        if (payload.type == "message_new_v5") {
            ChatGlobalMessageNotifier.requestActiveSectionPreSyncForMessageNew(
                roomId = payload.roomId,
                roomChatId = payload.roomChatId,
                messageId = payload.messageId
            )
        }
    }

    /**
     * No payload is available here, so the handler only records diagnostics and refreshes auth and
     * unread state.
     */
    override fun onDeletedMessages() {
        super.onDeletedMessages()
        ApiClient.init(applicationContext)
        ChatPushDeliveryDiagnostics.recordDeletedMessages(applicationContext)
        ChatGlobalMessageNotifier.refreshAuthState(applicationContext)
        ChatGlobalMessageNotifier.requestUnreadRefresh("fcm_deleted_messages")
    }

    /**
     * Tests the FLAG_DEBUGGABLE bit of applicationInfo. Every log call in this service is gated on
     * this check.
     */
    private fun isDebugBuild(): Boolean {
        return (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }
}
