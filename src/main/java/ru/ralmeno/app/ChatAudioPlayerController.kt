package ru.ralmeno.app

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Plays one chat audio track at a time over MediaPlayer and mirrors it in the foreground service
 * notification. Every method runs on the main thread; listeners are called there too, so scope
 * must dispatch on the main thread (the activity's lifecycleScope).
 */
class ChatAudioPlayerController(
    context: Context,
    private val scope: CoroutineScope,
) {
    data class State(
        val track: ChatAudioTrack? = null,
        val isPlaying: Boolean = false,
        val durationMs: Long = 0L,
        val positionMs: Long = 0L,
    )

    fun interface Listener {
        fun onStateChanged(state: State)
    }

    companion object {
        /**
         * The controller the notification's pause/resume/stop reach. The newest controller takes
         * over; release clears it only if no newer one has.
         */
        @Volatile
        var activeInstance: ChatAudioPlayerController? = null
            private set
    }

    private val appContext = context.applicationContext
    private val listeners = LinkedHashSet<Listener>()
    private var player: MediaPlayer? = null
    private var prepared = false
    private var track: ChatAudioTrack? = null
    private var prepareJob: Job? = null
    /** Bumped on every new track or stop, so a late header lookup or prepare is dropped. */
    private var generation = 0L

    init {
        activeInstance = this
    }

    fun state(): State {
        val current = track ?: return State()
        val activePlayer = player
        if (activePlayer == null || !prepared) return State(track = current)
        return State(
            track = current,
            isPlaying = runCatching { activePlayer.isPlaying }.getOrDefault(false),
            durationMs = runCatching { activePlayer.duration.toLong() }.getOrDefault(0L).coerceAtLeast(0L),
            positionMs = runCatching { activePlayer.currentPosition.toLong() }.getOrDefault(0L).coerceAtLeast(0L),
        )
    }

    /**
     * Playing the current track again toggles pause and resume, so the play button of both the mini
     * player and the message row can call this alone. An uploading track has no URL to play yet.
     */
    fun play(next: ChatAudioTrack) {
        if (next.isUploading || next.audioUrl.isBlank()) return
        val current = track
        if (current != null && current.id == next.id && current.audioUrl == next.audioUrl && player != null) {
            if (!prepared) return
            if (state().isPlaying) pause() else resume()
            return
        }
        startNew(next)
    }

    fun pause() {
        val activePlayer = player ?: return
        if (!prepared) return
        runCatching { if (activePlayer.isPlaying) activePlayer.pause() }
        publish()
    }

    fun resume() {
        val activePlayer = player ?: return
        if (!prepared) return
        runCatching { activePlayer.start() }
        publish()
    }

    fun seekTo(positionMs: Long) {
        val activePlayer = player ?: return
        if (!prepared) return
        runCatching { activePlayer.seekTo(positionMs.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()) }
        publish()
    }

    fun stop() {
        val hadTrack = track != null
        generation += 1L
        prepareJob?.cancel()
        prepareJob = null
        releasePlayer()
        track = null
        // Without a track the service is not running; starting it only to stop it is avoided.
        if (hadTrack) ChatAudioForegroundService.stop(appContext)
        publish()
    }

    /**
     * Stops playback and drops every listener; the activity calls this when it is destroyed.
     */
    fun release() {
        stop()
        listeners.clear()
        if (activeInstance === this) activeInstance = null
    }

    fun addListener(listener: Listener) {
        listeners += listener
    }

    fun removeListener(listener: Listener) {
        listeners -= listener
    }

    private fun startNew(next: ChatAudioTrack) {
        generation += 1L
        val requestGeneration = generation
        prepareJob?.cancel()
        releasePlayer()
        track = next
        publish()
        prepareJob = scope.launch {
            // Protected delivery URLs need the chat token; other URLs get no headers.
            val headers = try {
                ChatMediaRequestAuthorization.headersForUrl(next.audioUrl)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Throwable) {
                emptyMap()
            }
            if (requestGeneration != generation) return@launch
            val created = MediaPlayer()
            player = created
            prepared = false
            try {
                created.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                created.setDataSource(appContext, Uri.parse(next.audioUrl), headers)
                created.setOnPreparedListener { mp ->
                    if (requestGeneration != generation) return@setOnPreparedListener
                    prepared = true
                    mp.start()
                    // The first notification must go through startForegroundService.
                    ChatAudioForegroundService.start(appContext, next.title, next.artist, isPlaying = true)
                    publish(updateNotification = false)
                }
                created.setOnCompletionListener {
                    if (requestGeneration != generation) return@setOnCompletionListener
                    // The track stays selected at its start, so the mini player can replay it.
                    runCatching { it.seekTo(0) }
                    publish()
                }
                created.setOnErrorListener { _, _, _ ->
                    if (requestGeneration == generation) stop()
                    true
                }
                created.prepareAsync()
            } catch (_: Throwable) {
                if (requestGeneration == generation) stop()
            }
        }
    }

    private fun releasePlayer() {
        val old = player ?: return
        player = null
        prepared = false
        runCatching {
            old.setOnPreparedListener(null)
            old.setOnCompletionListener(null)
            old.setOnErrorListener(null)
            old.release()
        }
    }

    private fun publish(updateNotification: Boolean = true) {
        val snapshot = state()
        // pause/resume from the notification go through here too, so the notification text and
        // button follow every change.
        val current = snapshot.track
        if (updateNotification && current != null && prepared) {
            ChatAudioForegroundService.update(appContext, current.title, current.artist, snapshot.isPlaying)
        }
        listeners.toList().forEach { it.onStateChanged(snapshot) }
    }
}
