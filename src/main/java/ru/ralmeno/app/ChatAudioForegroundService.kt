package ru.ralmeno.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

class ChatAudioForegroundService : Service() {
    companion object {
        const val CHANNEL_ID = "grind_chat_audio_playback"
        const val NOTIFICATION_ID = 2002
        const val ACTION_START = "ru.ralmeno.app.action.CHAT_AUDIO_START"
        const val ACTION_PAUSE = "ru.ralmeno.app.action.CHAT_AUDIO_PAUSE"
        const val ACTION_RESUME = "ru.ralmeno.app.action.CHAT_AUDIO_RESUME"
        const val ACTION_STOP = "ru.ralmeno.app.action.CHAT_AUDIO_STOP"

        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_ARTIST = "extra_artist"
        const val EXTRA_IS_PLAYING = "extra_is_playing"

        /**
         * Must be called while the app may start a foreground service. The ACTION_START branch
         * calls startForeground, as a service started this way is required to do.
         */
        fun start(context: Context, title: String, artist: String, isPlaying: Boolean) {
            val intent = Intent(context, ChatAudioForegroundService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_ARTIST, artist)
                putExtra(EXTRA_IS_PLAYING, isPlaying)
            }
            runCatching { ContextCompat.startForegroundService(context, intent) }
        }

        /**
         * Sends the same ACTION_START, so the running service rebuilds the notification under
         * NOTIFICATION_ID in place. Uses plain startService, which can throw when the app is in
         * the background; runCatching drops that failure.
         */
        fun update(context: Context, title: String, artist: String, isPlaying: Boolean) {
            val intent = Intent(context, ChatAudioForegroundService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_ARTIST, artist)
                putExtra(EXTRA_IS_PLAYING, isPlaying)
            }
            runCatching { context.startService(intent) }
        }

        fun stop(context: Context) {
            val intent = Intent(context, ChatAudioForegroundService::class.java).apply {
                action = ACTION_STOP
            }
            runCatching { context.startService(intent) }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ensureNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or action is treated as a start request
        when (intent?.action ?: ACTION_START) {
            ACTION_PAUSE -> {
                ChatAudioPlayerController.activeInstance?.pause()
                // Title and artist come from the extras that buildNotification puts on the toggle
                // intent. Blank values fall back to defaults in buildNotification.
                val title = intent?.getStringExtra(EXTRA_TITLE).orEmpty()
                val artist = intent?.getStringExtra(EXTRA_ARTIST).orEmpty()
                startForegroundSafe(buildNotification(title, artist, isPlaying = false))
            }
            ACTION_RESUME -> {
                ChatAudioPlayerController.activeInstance?.resume()
                val title = intent?.getStringExtra(EXTRA_TITLE).orEmpty()
                val artist = intent?.getStringExtra(EXTRA_ARTIST).orEmpty()
                startForegroundSafe(buildNotification(title, artist, isPlaying = true))
            }
            ACTION_STOP -> {
                // Removes the notification before stopping; a paused notification is not ongoing
                // and could otherwise remain.
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
            ACTION_START -> {
                // Blank extras count as missing, so the notification never shows an empty title or
                // artist.
                val title = intent?.getStringExtra(EXTRA_TITLE)?.takeIf { it.isNotBlank() } ?: "Аудиозапись"
                val artist = intent?.getStringExtra(EXTRA_ARTIST)?.takeIf { it.isNotBlank() } ?: "Чат GRIND"
                // A start request without the flag is shown as playing.
                val isPlaying = intent?.getBooleanExtra(EXTRA_IS_PLAYING, true) ?: true
                startForegroundSafe(buildNotification(title, artist, isPlaying))
            }
            else -> {}
        }
        // The service is not recreated after its process is killed; there is no player state to
        // restore it from.
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        runCatching {
            // Swiping the task away releases the player as well as the notification, so audio does
            // not outlive the UI.
            ChatAudioPlayerController.activeInstance?.release()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun startForegroundSafe(notification: Notification) {
        // Failures here, such as the platform refusing a foreground start, are swallowed and the
        // service keeps running.
        runCatching {
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            } else {
                0
            }
            ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
        }
    }

    private fun ensureNotificationChannel() {
        // Creating a channel that already exists does not reset its importance or sound, so this
        // is repeated on every create.
        val manager = getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Аудио в чате GRIND",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Воспроизведение аудио и голосовых сообщений из чата"
            setShowBadge(false)
            setSound(null, null)
        }
        manager.createNotificationChannel(channel)
    }

    private fun buildNotification(title: String, artist: String, isPlaying: Boolean): Notification {
        val openIntent = Intent(this, GrindChatShellActivity::class.java).apply {
            // Brings an existing chat activity to the front instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val contentPendingIntent = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val toggleActionIntent = Intent(this, ChatAudioForegroundService::class.java).apply {
            action = if (isPlaying) ACTION_PAUSE else ACTION_RESUME
            putExtra(EXTRA_TITLE, title)
            putExtra(EXTRA_ARTIST, artist)
        }
        // Request codes 0, 1 and 2 are distinct, so the three PendingIntents never replace each
        // other. FLAG_UPDATE_CURRENT refreshes the toggle's title and artist extras.
        val togglePendingIntent = PendingIntent.getService(
            this,
            1,
            toggleActionIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val actionIcon = if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        val actionTitle = if (isPlaying) "Пауза" else "Воспроизведение"

        val stopIntent = Intent(this, ChatAudioForegroundService::class.java).apply {
            action = ACTION_STOP
        }
        val stopPendingIntent = PendingIntent.getService(
            this,
            2,
            stopIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle(title.ifBlank { "Аудиозапись" })
            .setContentText(artist.ifBlank { "Чат GRIND" })
            .setContentIntent(contentPendingIntent)
            .setOngoing(isPlaying)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(actionIcon, actionTitle, togglePendingIntent)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Закрыть", stopPendingIntent)
            .build()
    }
}
