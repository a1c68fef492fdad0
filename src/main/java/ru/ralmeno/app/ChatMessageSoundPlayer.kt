/*
 * Plays a short new-message sound through a SoundPool limited to one stream. A call is dropped if
 * the sample has not finished loading, if it comes within 700 ms of the last play, or if it comes
 * after release.
 */
package ru.ralmeno.app

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.util.Log

internal class ChatMessageSoundPlayer(context: Context) {
    private val soundPool: SoundPool
    private var soundId = 0
    private var lastPlayedAt = 0L
    private var soundLoaded = false

    @Volatile private var released = false

    init {
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        soundPool = SoundPool.Builder()
            .setMaxStreams(1)
            .setAudioAttributes(audioAttributes)
            .build()
        // Loading is asynchronous, so play stays silent until this callback reports status 0 for
        // this sample; a callback arriving after release is ignored.
        soundPool.setOnLoadCompleteListener { _, sampleId, status ->
            if (!released && sampleId == soundId && status == 0) soundLoaded = true
        }
        soundId = soundPool.load(context.applicationContext, R.raw.grind_chat_new_message, 1)
    }

    fun play() {
        if (released) return
        val now = System.currentTimeMillis()
        // lastPlayedAt is updated even when play fails, so a burst of messages within 700 ms
        // yields one sound.
        if (!soundLoaded || now - lastPlayedAt < MIN_PLAY_INTERVAL_MS) return
        lastPlayedAt = now
        runCatching { soundPool.play(soundId, 1f, 1f, 1, 0, 1f) }
            .onFailure { failure ->
                Log.w(TAG, "Chat message sound failed", failure)
            }
    }

    /**
     * Repeated calls do nothing. The listener is cleared so a late load cannot mark the player
     * ready again.
     */
    fun release() {
        if (released) return
        released = true
        soundLoaded = false
        soundPool.setOnLoadCompleteListener(null)
        runCatching { soundPool.release() }
    }

    private companion object {
        const val TAG = "ChatMessageSoundPlayer"
        const val MIN_PLAY_INTERVAL_MS = 700L
    }
}
