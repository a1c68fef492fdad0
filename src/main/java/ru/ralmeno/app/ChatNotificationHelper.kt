/*
 * Builds, posts and cancels chat message notifications, and sets up the two channels they use.
 * showGenericChatNotification calls ensureChatNotificationChannel first, checks permission,
 * app-level and channel-level enablement, chooses the audible or silent channel, and then posts
 * the notification under a fixed id. Each message with a positive id gets its own tag from
 * notificationTag. The cancel methods find notifications by that same id and tag, so the tag
 * format and NOTIFICATION_ID must stay in step across posting and cancelling.
 */
package ru.ralmeno.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.IconCompat

object ChatNotificationHelper {
    /**
     * Every chat notification is posted under this one id, and tags tell messages apart, so the
     * cancel methods filter on it.
     */
    private const val NOTIFICATION_ID = 3303
    const val AUDIBLE_CHANNEL_ID = "grind_chat_messages_v5"
    private const val AUDIBLE_CHANNEL_NAME = "GRIND CHAT"
    // Тихий канал: IMPORTANCE_DEFAULT и без звука.
    const val SILENT_CHANNEL_ID = "grind_chat_messages_silent"
    private const val SILENT_CHANNEL_NAME = "GRIND CHAT — без звука"
    const val EXTRA_PUSH_ROOM_ID = "ru.ralmeno.app.extra.PUSH_ROOM_ID"
    const val EXTRA_PUSH_ROOM_CHAT_ID = "ru.ralmeno.app.extra.PUSH_ROOM_CHAT_ID"
    const val EXTRA_PUSH_MESSAGE_ID = "ru.ralmeno.app.extra.PUSH_MESSAGE_ID"
    const val EXTRA_PUSH_REASON = "ru.ralmeno.app.extra.PUSH_REASON"
    /** Target size (dp) of the sender avatar on the notification. */
    private const val NOTIFICATION_AVATAR_TARGET_DP = 64

    /**
     * Safe to call before every post: each channel is created only when the system does not
     * already have it.
     */
    fun ensureChatNotificationChannel(context: Context) {
        val app = context.applicationContext
        val manager = app.getSystemService(NotificationManager::class.java) ?: return
        // Deletes four channel ids that nothing here posts to, and runCatching keeps a failure
        // there from stopping the channel creation below.
        runCatching {
            manager.deleteNotificationChannel("grind_chat_messages_v1")
            manager.deleteNotificationChannel("grind_chat_messages_v2")
            manager.deleteNotificationChannel("grind_chat_messages_v3")
            manager.deleteNotificationChannel("grind_chat_messages_v4")
        }

        // The sound is addressed as an app raw resource URI built from the package name and
        // resource id.
        val soundUri = Uri.parse("android.resource://${app.packageName}/${R.raw.grind_chat_new_message}")
        // The channel is set up only when it is missing, because the system keeps the sound and
        // vibration fixed once a channel exists.
        if (manager.getNotificationChannel(AUDIBLE_CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                AUDIBLE_CHANNEL_ID,
                AUDIBLE_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "GRIND CHAT notifications"
                enableVibration(true)
                // These are alternating off/on durations in milliseconds, starting with no delay.
                vibrationPattern = longArrayOf(0, 250, 150, 250)
                setSound(
                    soundUri,
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
            }
            manager.createNotificationChannel(channel)
        }
        if (manager.getNotificationChannel(SILENT_CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                SILENT_CHANNEL_ID,
                SILENT_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "GRIND CHAT notifications without sound"
                // Clearing both the URI and the attributes makes the channel silent while it still
                // shows at default importance.
                setSound(null, null)
            }
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Cancels every active notification under NOTIFICATION_ID that has no tag, the bare tag, or a
     * per-message tag.
     */
    fun cancelAllChatNotifications(context: Context) {
        val manager = context.applicationContext.getSystemService(NotificationManager::class.java)
            ?: return
        runCatching {
            manager.activeNotifications
                .filter { active ->
                    active.id == NOTIFICATION_ID &&
                        (active.tag == null ||
                            active.tag == "grind_chat_message" ||
                            active.tag.startsWith("grind_chat_message_"))
                }
                .forEach { active ->
                    if (active.tag == null) {
                        manager.cancel(active.id)
                    } else {
                        manager.cancel(active.tag, active.id)
                    }
                }
        }
    }

    fun cancelNotificationForMessage(context: Context, messageId: Long) {
        // Ids of zero or below never got a tag when posted, so there is nothing to cancel.
        if (messageId <= 0L) return
        val manager = context.applicationContext.getSystemService(NotificationManager::class.java)
            ?: return
        runCatching {
            notificationTag(messageId)?.let { tag -> manager.cancel(tag, NOTIFICATION_ID) }
        }
    }

    fun cancelNotificationsForMessages(context: Context, messageIds: Collection<Long>) {
        if (messageIds.isEmpty()) return
        val manager = context.applicationContext.getSystemService(NotificationManager::class.java)
            ?: return
        runCatching {
            // Non-positive ids are dropped and duplicates are collapsed before cancelling, so each
            // tag is cancelled once.
            messageIds.filter { it > 0L }.toSet().forEach { id ->
                notificationTag(id)?.let { tag -> manager.cancel(tag, NOTIFICATION_ID) }
            }
        }
    }

    /** Снимает уведомления с message-tag, id которых ≤ [maxMessageId]. */
    fun cancelNotificationsUpToMessageId(context: Context, maxMessageId: Long) {
        if (maxMessageId <= 0L) return
        val manager = context.applicationContext.getSystemService(NotificationManager::class.java)
            ?: return
        runCatching {
            manager.activeNotifications
                .filter { it.id == NOTIFICATION_ID && it.tag.orEmpty().startsWith("grind_chat_message_") }
                .forEach { active ->
                    val id = active.tag!!.substringAfter("grind_chat_message_").toLongOrNull() ?: 0L
                    if (id in 1L..maxMessageId) {
                        manager.cancel(active.tag, NOTIFICATION_ID)
                    }
                }
        }
    }

    internal fun showGenericChatNotification(
        context: Context,
        roomId: Long = 0L,
        roomChatId: Long = 0L,
        messageId: Long = 0L,
        pushReason: String = "",
        title: String = "GRIND CHAT",
        body: String = "Новое сообщение в чате",
        senderUserId: Long = 0L,
        senderName: String = "",
        senderAvatarUrl: String = "",
        chatTitle: String = "",
        messagePreview: String = "",
        /** Event time (ms); 0 → wall clock fallback. */
        eventTimestampMs: Long = 0L,
        /**
         * Флаг звука от отправителя. Итоговый звук требует ещё и включённого
         * глобального звука.
         */
        serverSoundEnabled: Boolean = true
    ): PostResult {
        val app = context.applicationContext
        // The channel must exist before its importance is read below.
        ensureChatNotificationChannel(app)
        if (!hasNotificationPermission(app)) return PostResult.PERMISSION_DENIED
        val manager = NotificationManagerCompat.from(app)
        if (!manager.areNotificationsEnabled()) return PostResult.NOTIFICATIONS_DISABLED
        val cachedUser = ApiClient.cachedUser()
        // A missing user or a non-positive id becomes 0, which leaves the self Person without a
        // key.
        val localUserId = cachedUser?.id?.takeIf { it > 0L } ?: 0L
        // Канал аудибельный только если включён глобальный звук
        // и отправитель прислал sound=true.
        val soundEnabled = ChatGlobalSoundPolicy.isGlobalSoundEnabled(app, localUserId) &&
            serverSoundEnabled
        val channelId = notificationChannelId(soundEnabled)
        val systemManager = app.getSystemService(NotificationManager::class.java)
        val channel = systemManager?.getNotificationChannel(channelId)
        // A channel the user switched off is reported rather than posted to. When the channel
        // lookup yields null, posting goes ahead.
        if (channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE) {
            return PostResult.CHANNEL_DISABLED
        }
        val launchIntent = Intent(app, GrindChatShellActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses an existing shell activity, which then gets the
            // push extras through onNewIntent instead of a second instance being stacked.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra(EXTRA_PUSH_ROOM_ID, roomId)
            putExtra(EXTRA_PUSH_ROOM_CHAT_ID, roomChatId)
            putExtra(EXTRA_PUSH_MESSAGE_ID, messageId)
            putExtra(EXTRA_PUSH_REASON, pushReason)
        }
        // The request code changes with the ids, so different notifications get separate
        // PendingIntents. Without that, FLAG_UPDATE_CURRENT would overwrite one intent's extras
        // with another's.
        val pendingIntent = PendingIntent.getActivity(
            app,
            notificationRequestCode(roomId, roomChatId, messageId),
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val safeTitle = sanitizeCopy(title, "GRIND CHAT")
        val safeBody = sanitizeCopy(body, "Новое сообщение в чате")

        val notificationBuilder = NotificationCompat.Builder(app, channelId)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle(safeTitle)
            .setContentText(safeBody)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
        val cleanSenderName = sanitizeOptionalCopy(senderName)
        val cleanChatTitle = sanitizeOptionalCopy(chatTitle)
        val cleanPreview = sanitizeOptionalCopy(messagePreview)
        // MessagingStyle is used only when both a sender name and a preview survive sanitising.
        // Otherwise the notification shows just the title and body.
        if (cleanSenderName.isNotBlank() && cleanPreview.isNotBlank()) {
            // Cache-only lookup of the sender avatar; empty URL → no attempt.
            val avatarBitmap = senderAvatarUrl.takeIf { it.isNotBlank() }?.let { avatarUrl ->
                ImageLoader.peekCircleMemory(
                    avatarUrl,
                    NOTIFICATION_AVATAR_TARGET_DP
                )
            }
            val senderPersonBuilder = Person.Builder()
                .setName(cleanSenderName)
            // The key lets the system tell apart senders who share a name.
            if (senderUserId > 0L) {
                senderPersonBuilder.setKey("chat_user_$senderUserId")
            }
            if (avatarBitmap != null) {
                senderPersonBuilder.setIcon(IconCompat.createWithBitmap(avatarBitmap))
                // Large icon on the notification row itself.
                notificationBuilder.setLargeIcon(avatarBitmap)
            }
            val selfPersonBuilder = Person.Builder()
                .setName(sanitizeOptionalCopy(cachedUser?.displayName.orEmpty()).ifBlank { "Вы" })
            if (localUserId > 0L) {
                selfPersonBuilder.setKey("chat_user_$localUserId")
            }
            notificationBuilder.setStyle(
                NotificationCompat.MessagingStyle(selfPersonBuilder.build())
                    .setConversationTitle(cleanChatTitle.ifBlank { safeTitle })
                    .setGroupConversation(roomChatId > 0L)
                    .addMessage(
                        cleanPreview,
                        eventTimestampMs.takeIf { it > 0L } ?: System.currentTimeMillis(),
                        senderPersonBuilder.build()
                    )
            )
        }
        // No sound on the notification itself when sound is off.
        if (!soundEnabled) notificationBuilder.setSound(null)
        // A tagged post keeps one notification per message. An untagged post replaces the previous
        // untagged one. Any exception from notify, such as a missing permission at runtime,
        // becomes POST_FAILED.
        return runCatching {
            notificationTag(messageId)?.let { tag ->
                manager.notify(tag, NOTIFICATION_ID, notificationBuilder.build())
            } ?: manager.notify(NOTIFICATION_ID, notificationBuilder.build())
            PostResult.POSTED
        }.getOrDefault(PostResult.POST_FAILED)
    }

    /** Выбор канала по флагу звука. */
    internal fun notificationChannelId(globalSoundEnabled: Boolean): String =
        if (globalSoundEnabled) AUDIBLE_CHANNEL_ID else SILENT_CHANNEL_ID

    /** Tag of the notification for a message; null for non-positive ids. */
    internal fun notificationTag(messageId: Long): String? = messageId.takeIf { it > 0L }?.let { "grind_chat_message_$it" }

    // PendingIntent request code: a stable non-negative int derived from the ids.
    internal fun notificationRequestCode(
        roomId: Long,
        roomChatId: Long,
        messageId: Long
    ): Int {
        // The anchor prefers the message id, then a mix of room and chat ids, then the room id,
        // and finally NOTIFICATION_ID. For example, room 2 and chat 5 with no message give (2 shl
        // 17) xor 5 = 262149.
        val anchor = when {
            messageId > 0L -> messageId
            roomChatId > 0L -> (roomId shl 17) xor roomChatId
            roomId > 0L -> roomId
            else -> NOTIFICATION_ID.toLong()
        }
        // The high 32 bits are folded into the low ones so that large ids still affect the Int.
        // Masking with Int.MAX_VALUE then clears the sign bit. For 262149 the high half is 0, so
        // the code stays 262149.
        val folded = (anchor xor (anchor ushr 32)).toInt()
        return folded and Int.MAX_VALUE
    }

    /**
     * Replaces line breaks with spaces, trims, and keeps at most 160 characters. "  Hi\nthere "
     * becomes "Hi there", and text that ends up blank falls back.
     */
    private fun sanitizeCopy(
        value: String,
        fallback: String
    ): String = value.replace('\r', ' ')
        .replace('\n', ' ')
        .trim()
        .take(160)
        .ifBlank { fallback }

    /**
     * Same cleanup as sanitizeCopy but with no fallback, so blank input stays blank and callers
     * test it with isNotBlank.
     */
    private fun sanitizeOptionalCopy(value: String): String = value.replace('\r', ' ')
        .replace('\n', ' ')
        .trim()
        .take(160)

    /**
     * Before API 33 there is no runtime POST_NOTIFICATIONS permission, so this returns true.
     */
    private fun hasNotificationPermission(context: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Outcome of a post attempt. showGenericChatNotification returns POSTED on success, or the
     * value for the first check that stopped it.
     */
    enum class PostResult {
        POSTED,
        SUPPRESSED_ACTIVE_CHAT,
        SUPPRESSED_FOREGROUND,
        PERMISSION_DENIED,
        NOTIFICATIONS_DISABLED,
        CHANNEL_DISABLED,
        POST_FAILED
    }
}
