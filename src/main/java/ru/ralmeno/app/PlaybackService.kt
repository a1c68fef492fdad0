/*
 * Runs a background media session around one ExoPlayer and keeps the current item, a queue window,
 * the position, a should-resume flag and the repeat and shuffle modes in private
 * SharedPreferences, so onCreate can rebuild playback. Player listener callbacks, a two-second
 * main-thread ticker and the teardown hooks call savePlaybackState and the queue savers.
 * restorePlaybackState reads the same keys back through buildMediaItem. Recoverable network errors
 * start a soft retry loop with growing delays, and a connectivity callback retries when a network
 * appears; both act only while the stored should-resume flag allows it. For radio-live items a
 * coroutine polls now-playing data and swaps the current item's metadata in place.
 */
package ru.ralmeno.app

import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs

@OptIn(UnstableApi::class)
class PlaybackService : MediaSessionService() {
  /**
   * The preference keys and JSON field names below are shared by the save and restore paths, so
   * renaming one orphans values already stored on a device.
   */
  companion object {
    const val PREFS_PLAYBACK = "grind_media_playback_state"
    const val KEY_MEDIA_ID = "media_id"
    const val KEY_URI = "uri"
    const val KEY_TITLE = "title"
    const val KEY_ARTIST = "artist"
    const val KEY_ALBUM = "album"
    const val KEY_ARTWORK = "artwork"
    const val KEY_ARTIST_ID = "artist_id"
    const val KEY_ARTIST_AVATAR = "artist_avatar"
    const val KEY_PLAYBACK_SOURCE = "playback_source"
    const val KEY_CONTEST_FINISHED = "contest_finished"
    const val KEY_QUEUE_JSON = "queue_json"
    const val KEY_QUEUE_INDEX = "queue_index"
    const val KEY_POSITION = "position"
    const val KEY_SHOULD_RESUME = "should_resume"
    const val KEY_REPEAT_MODE = "repeat_mode"
    const val KEY_SHUFFLE_ENABLED = "shuffle_enabled"
    const val KEY_UPDATED_AT = "updated_at"
    const val KEY_QUEUE_UPDATED_AT = "queue_updated_at"

    const val JSON_URI = "uri"
    const val JSON_MEDIA_ID = "media_id"
    const val JSON_TITLE = "title"
    const val JSON_ARTIST = "artist"
    const val JSON_ALBUM = "album"
    const val JSON_ARTWORK = "artwork"
    const val JSON_ARTIST_ID = "artist_id"
    const val JSON_ARTIST_AVATAR = "artist_avatar"
    const val JSON_PLAYBACK_SOURCE = "playback_source"
    const val JSON_CONTEST_FINISHED = "contest_finished"

    const val ANONYMOUS_CONTEST_ARTIST = "Анонимный участник"
    const val RADIO_LIVE_PLAYBACK_SOURCE = "radio_live"
    /**
     * Wait between now-playing requests while a radio-live item is set to play.
     */
    const val RADIO_METADATA_POLL_INTERVAL_MS = 30_000L
    /**
     * Upper bound on the persisted queue window. Half of it, 50, is the most items kept before the
     * current one.
     */
    const val MAX_PERSISTED_QUEUE_ITEMS = 100

    /**
     * Buffer durations in milliseconds for DefaultLoadControl in onCreate. Playback starts once 1
     * s is buffered, or 2 s after a rebuffer.
     */
    const val MIN_BUFFER_MS = 20_000
    const val MAX_BUFFER_MS = 75_000
    const val BUFFER_FOR_PLAYBACK_MS = 1_000
    const val BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 2_000

    /**
     * Backoff table indexed by retryAttempt. Later attempts reuse the last entry, so radio's 30
     * attempts end with 23 waits of 30 s each, while the 8 non-radio attempts each use one entry,
     * 91.5 s in total.
     */
    val SOFT_RETRY_DELAYS_MS = longArrayOf(1_500L, 2_500L, 4_000L, 6_500L, 10_000L, 15_000L, 22_000L, 30_000L)
    const val MAX_SOFT_RETRY_ATTEMPTS = 8
    const val MAX_RADIO_RETRY_ATTEMPTS = 30
    /**
     * Retry seeks only when the live and target positions differ by more than this.
     */
    const val RETRY_SEEK_TOLERANCE_MS = 750L

    @Volatile
    private var activeServiceInstance: PlaybackService? = null

    /**
     * Returns true only when a live service has a player that was playing or set to play and was
     * paused. It returns false when no service or player exists.
     */
    fun pauseActivePlayback(): Boolean {
      val service = activeServiceInstance ?: return false
      val mediaPlayer = service.player ?: return false
      if (!mediaPlayer.isPlaying && !mediaPlayer.playWhenReady) return false
      mediaPlayer.pause()
      return true
    }
  }

  private var mediaSession: MediaSession? = null
  private var player: ExoPlayer? = null
  /**
   * Main-looper handler that runs the save ticker and the soft retries on the thread that created
   * the player.
   */
  private val stateHandler = Handler(Looper.getMainLooper())
  /**
   * SupervisorJob keeps a failed child, such as one metadata poll, from cancelling its siblings.
   * The whole scope is cancelled in onDestroy.
   */
  private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
  /**
   * Bumped on every queue save request. A background save writes only if its captured value still
   * matches, so a newer synchronous or async save wins.
   */
  private val queueSaveGeneration = AtomicLong(0L)
  /**
   * Serializes the final preferences write between the IO coroutine and the synchronous
   * saveQueueState.
   */
  private val queuePersistenceLock = Any()
  private var queueSaveJob: Job? = null
  private var networkCallback: ConnectivityManager.NetworkCallback? = null
  private var retryRunnable: Runnable? = null
  /**
   * Number of soft retries scheduled since the last reset. It also indexes SOFT_RETRY_DELAYS_MS.
   */
  private var retryAttempt = 0
  /**
   * True after a recoverable error. It lets recovery on network return proceed even when
   * should-resume is stored as false.
   */
  private var lastErrorWasNetwork = false
  private var radioMetadataJob: Job? = null

  /**
   * Plain copy of one queue entry, taken while reading the player, so JSON encoding can run
   * elsewhere without touching the player.
   */
  private data class QueuePersistenceItem(
    val uri: String,
    val mediaId: String,
    val title: String,
    val artist: String,
    val album: String,
    val artwork: String,
    val artistId: Long,
    val artistAvatar: String,
    val playbackSource: String,
    val contestFinished: Boolean = false
  )

  /**
   * queueIndex is relative to items, not to the player's full timeline.
   */
  private data class QueuePersistenceSnapshot(
    val items: List<QueuePersistenceItem>,
    val queueIndex: Int,
    val repeatMode: Int,
    val shuffleEnabled: Boolean,
    val updatedAt: Long
  )

  /**
   * Reposts itself every 2 s from the first post in onCreate until onDestroy removes all handler
   * callbacks.
   */
  private val saveTicker = object : Runnable {
    override fun run() {
      // Для радио не пишем состояние каждые 2 секунды: оно сохраняется из колбэков плеера.
      if (!isRadioLiveItem(player?.currentMediaItem)) {
        savePlaybackState()
      }
      stateHandler.postDelayed(this, 2_000L)
    }
  }

  /**
   * Starts a polling coroutine only when the current item is radio-live and playWhenReady is set,
   * and cancels it otherwise. Listener callbacks call this often, so the isActive check below
   * keeps a second poller from starting.
   */
  private fun syncRadioMetadataPolling() {
    val currentPlayer = player
    val shouldPoll = currentPlayer != null && isRadioLiveItem(currentPlayer.currentMediaItem) && currentPlayer.playWhenReady

    if (!shouldPoll) {
      stopRadioMetadataPolling()
      return
    }

    if (radioMetadataJob?.isActive == true) return

    // Polls at once, then re-checks the same conditions after each wait and leaves the loop itself
    // if playback left radio or was paused.
    radioMetadataJob = serviceScope.launch {
      while (isActive) {
        refreshRadioMetadataOnce()
        delay(RADIO_METADATA_POLL_INTERVAL_MS)
        val activePlayer = player
        if (activePlayer == null || !isRadioLiveItem(activePlayer.currentMediaItem) || !activePlayer.playWhenReady) break
      }
    }
  }

  /**
   * Fetches now-playing once and, if it is newer or different, rebuilds the current radio item
   * with a new title, artist and artwork, and keeps the start time in extras under
   * radio_started_at. A thrown API call or a response with ok false leaves the item untouched.
   */
  private suspend fun refreshRadioMetadataOnce() {
    val nowPlaying = runCatching {
      ApiClient.loadRadioNowPlaying()
    }.getOrNull() ?: return

    if (!nowPlaying.ok) return

    val mediaPlayer = player ?: return
    val currentItem = mediaPlayer.currentMediaItem ?: return
    if (!isRadioLiveItem(currentItem) || !mediaPlayer.playWhenReady) return

    val oldTitle = currentItem.mediaMetadata.title?.toString().orEmpty().trim()
    val oldArtist = currentItem.mediaMetadata.artist?.toString().orEmpty().trim()
    val oldArtwork = currentItem.mediaMetadata.artworkUri?.toString().orEmpty().trim()
    // 0 means no known start time; negative values are clamped to 0.
    val oldStartedAt = currentItem.mediaMetadata.extras?.getLong("radio_started_at", 0L)?.coerceAtLeast(0L) ?: 0L
    val newStartedAt = nowPlaying.startedAt.coerceAtLeast(0L)

    // Если сервер отдал более старый трек, метаданные не меняем.
    if (newStartedAt > 0L && oldStartedAt > 0L && newStartedAt < oldStartedAt) return

    // Blank server fields fall back to the current value, then to a fixed default.
    val newTitle = nowPlaying.title.trim().ifBlank { oldTitle.ifBlank { "RADIO GRIND" } }
    val newArtist = nowPlaying.artist.trim().ifBlank { oldArtist.ifBlank { "GRIND MEDIA" } }
    // Example: an old start of 1000 and a new start of 1200 set changedByTimestamp. With no server
    // timestamp (0), a non-blank title that differs from the current one sets the name-based flag
    // instead.
    val changedByTimestamp = newStartedAt > 0L && oldStartedAt > 0L && newStartedAt > oldStartedAt
    val changedByNameWithoutTimestamp =
      newStartedAt == 0L && ((nowPlaying.title.trim().isNotBlank() && nowPlaying.title.trim() != oldTitle) || (nowPlaying.artist.trim().isNotBlank() && nowPlaying.artist.trim() != oldArtist))
    val rawCoverUrl = nowPlaying.coverUrl.trim()
    // A server cover always wins. On a detected track change with no cover, the artwork is cleared
    // so the previous track's art is dropped; otherwise the old artwork stays.
    val newArtwork = when {
      rawCoverUrl.isNotBlank() -> rawCoverUrl
      changedByTimestamp || changedByNameWithoutTimestamp -> ""
      else -> oldArtwork
    }
    val finalStartedAt = if (newStartedAt > 0L) newStartedAt else oldStartedAt

    // Nothing differs, so replaceMediaItem and both saves are skipped.
    if (oldTitle == newTitle && oldArtist == newArtist && oldArtwork == newArtwork && oldStartedAt == finalStartedAt) return

    val streamUri = currentItem.localConfiguration?.uri ?: return
    // Starts from a copy of the existing extras, so playback_source and the other keys survive and
    // isRadioLiveItem still matches the replaced item.
    val oldExtras = currentItem.mediaMetadata.extras ?: Bundle.EMPTY
    val updatedExtras = Bundle(oldExtras).apply {
      putLong("radio_started_at", finalStartedAt)
    }
    val updatedMetadata = MediaMetadata.Builder()
      .setTitle(newTitle)
      .setArtist(newArtist)
      .setAlbumTitle(currentItem.mediaMetadata.albumTitle ?: "RADIO GRIND")
      .setArtworkUri(newArtwork.takeIf { it.isNotBlank() }?.let(Uri::parse))
      .setExtras(updatedExtras)
      .build()

    val updatedItem = MediaItem.Builder()
      .setUri(streamUri)
      .setMediaId(currentItem.mediaId)
      .setMediaMetadata(updatedMetadata)
      .build()

    // The network call suspended, so the player may have moved on. The index and the item at it
    // are checked again before replacing.
    val currentIndex = mediaPlayer.currentMediaItemIndex
    if (currentIndex < 0 || currentIndex >= mediaPlayer.mediaItemCount) return
    val stillSameItem = mediaPlayer.getMediaItemAt(currentIndex)
    if (stillSameItem.mediaId != currentItem.mediaId || !isRadioLiveItem(stillSameItem)) return

    // Both saves run at once, so a restart shows the new metadata and timestamp.
    mediaPlayer.replaceMediaItem(currentIndex, updatedItem)
    saveQueueState()
    savePlaybackState()
  }

  private fun stopRadioMetadataPolling() {
    radioMetadataJob?.cancel()
    radioMetadataJob = null
  }

  /**
   * player is assigned before restorePlaybackState because the save and retry helpers read that
   * field, not the local. The session is built after the restore, so it wraps a player that
   * already holds the restored queue.
   */
  override fun onCreate() {
    super.onCreate()
    activeServiceInstance = this

    // Prioritizing time lets the buffer reach its time targets even if the byte target is hit
    // first.
    val loadControl = DefaultLoadControl.Builder()
      .setBufferDurationsMs(
        MIN_BUFFER_MS,
        MAX_BUFFER_MS,
        BUFFER_FOR_PLAYBACK_MS,
        BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS
      )
      .setPrioritizeTimeOverSizeThresholds(true)
      .build()

    val playerBuilder = ExoPlayer.Builder(this)
      .setLoadControl(loadControl)
      .setWakeMode(C.WAKE_MODE_LOCAL)

    // If the cache factory throws or returns null, the player keeps its default media source
    // factory.
    buildProtectedCacheMediaSourceFactory()?.let { mediaSourceFactory ->
      playerBuilder.setMediaSourceFactory(mediaSourceFactory)
    }

    val newPlayer = playerBuilder.build()

    val audioAttributes = AudioAttributes.Builder()
      .setUsage(C.USAGE_MEDIA)
      .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
      .build()

    // true hands audio focus to the player, which pauses on focus loss with the reason handled in
    // onPlayWhenReadyChanged.
    newPlayer.setAudioAttributes(audioAttributes, true)
    // Unplugging headphones pauses with the AUDIO_BECOMING_NOISY reason handled below.
    newPlayer.setHandleAudioBecomingNoisy(true)
    newPlayer.repeatMode = Player.REPEAT_MODE_OFF
    newPlayer.addListener(object : Player.Listener {
      override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Actual playback, or reaching READY, means the stream recovered, so pending retries and
        // the counter are cleared.
        if (isPlaying) resetSoftRetry()
        syncRadioMetadataPolling()
        savePlaybackState()
      }

      override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_READY) resetSoftRetry()
        savePlaybackState()
      }

      override fun onPlayerError(error: PlaybackException) {
        // Should-resume is forced to true before scheduling, because scheduleSoftRetry and
        // retryPlaybackNow both do nothing while it is false.
        lastErrorWasNetwork = isRecoverablePlaybackError(error)
        if (lastErrorWasNetwork) {
          rememberShouldResume(true)
          savePlaybackState(forceShouldResume = true)
          scheduleSoftRetry()
        } else {
          savePlaybackState()
        }
      }

      override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        syncRadioMetadataPolling()
        if (playWhenReady) {
          rememberShouldResume(true)
          savePlaybackState(forceShouldResume = true)
        } else {
          // Focus loss and noisy pauses only save state and leave retries in place. Any other
          // pause, such as one from a controller, cancels retries and stores should-resume as
          // false, so neither network return nor a restart resumes.
          when (reason) {
            Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS,
            Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY -> savePlaybackState()
            else -> {
              retryRunnable?.let { stateHandler.removeCallbacks(it) }
              retryRunnable = null
              retryAttempt = 0
              lastErrorWasNetwork = false
              rememberShouldResume(false)
              savePlaybackState(forceShouldResume = false)
            }
          }
        }
      }

      // The queue is encoded and written on IO here, while the smaller playback state is written
      // directly.
      override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        syncRadioMetadataPolling()
        saveQueueStateAsync()
        savePlaybackState()
      }

      override fun onTimelineChanged(timeline: Timeline, reason: Int) {
        saveQueueStateAsync()
        savePlaybackState()
      }

      override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
        savePlaybackModes()
      }

      override fun onRepeatModeChanged(repeatMode: Int) {
        savePlaybackModes()
      }

      // Keeps EqualizerBridge pointed at the player's current audio session id.
      override fun onAudioSessionIdChanged(audioSessionId: Int) {
        EqualizerBridge.setAudioSessionId(this@PlaybackService, audioSessionId)
      }
    })
    player = newPlayer

    EqualizerBridge.setAudioSessionId(this, newPlayer.audioSessionId)
    restorePlaybackState(newPlayer)
    mediaSession = MediaSession.Builder(this, newPlayer).build()
    registerNetworkRecovery()
    syncRadioMetadataPolling()
    // The first ticker run happens on a later main-loop pass, after onCreate returns.
    stateHandler.post(saveTicker)
  }

  override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
    return mediaSession
  }

  /**
   * Saves the queue and stores should-resume as false before stopping, so the next onCreate
   * restores the queue paused.
   */
  override fun onTaskRemoved(rootIntent: Intent?) {
    retryRunnable?.let { stateHandler.removeCallbacks(it) }
    retryRunnable = null
    saveQueueState()
    savePlaybackState(forceShouldResume = false)
    rememberShouldResume(false)
    player?.let {
      it.playWhenReady = false
      it.pause()
      it.stop()
    }
    stopSelf()
  }

  /**
   * Retries, polling and pending queue jobs are stopped and the generation bumped, so no async
   * write lands after the final synchronous saves. Clearing handler callbacks stops the ticker.
   * The player is released only after the final saves, which read it.
   */
  override fun onDestroy() {
    retryRunnable?.let { stateHandler.removeCallbacks(it) }
    retryRunnable = null
    stopRadioMetadataPolling()
    queueSaveGeneration.incrementAndGet()
    queueSaveJob?.cancel()
    queueSaveJob = null
    serviceScope.cancel()
    stateHandler.removeCallbacksAndMessages(null)
    unregisterNetworkRecovery()
    saveQueueState()
    savePlaybackState()
    EqualizerBridge.release()
    // The session's player is the same ExoPlayer held in player.
    mediaSession?.run {
      player.release()
      release()
    }
    mediaSession = null
    player = null
    if (activeServiceInstance === this) activeServiceInstance = null
    super.onDestroy()
  }

  /**
   * The callback runs off the main thread for any network that becomes available, so its work is
   * posted to the main handler. If registering throws, networkCallback stays null and
   * unregistering is skipped.
   */
  private fun registerNetworkRecovery() {
    runCatching {
      val connectivityManager = getSystemService(ConnectivityManager::class.java)!!
      val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
          stateHandler.post {
            val mediaPlayer = player ?: return@post
            recoverPlaybackAfterNetworkReturn(mediaPlayer)
          }
        }
      }
      networkCallback = callback
      connectivityManager.registerNetworkCallback(NetworkRequest.Builder().build(), callback)
    }.onFailure {
      networkCallback = null
    }
  }

  /**
   * Clears the field first, so a second call does nothing. Errors from unregistering are ignored.
   */
  private fun unregisterNetworkRecovery() {
    val callback = networkCallback ?: return
    networkCallback = null
    runCatching {
      getSystemService(ConnectivityManager::class.java)!!.unregisterNetworkCallback(callback)
    }
  }

  /**
   * Acts only when resume was requested or the last error was a network one. A player that is not
   * playing, ready or buffering is restarted at once with a fresh counter; otherwise pending
   * retries are only cancelled. Both branches also clear lastErrorWasNetwork through
   * resetSoftRetry.
   */
  private fun recoverPlaybackAfterNetworkReturn(mediaPlayer: ExoPlayer) {
    val shouldResume = getPrefs().getBoolean(KEY_SHOULD_RESUME, false)
    if (!shouldResume && !lastErrorWasNetwork) return

    if (!mediaPlayer.isPlaying && mediaPlayer.playbackState != Player.STATE_READY && mediaPlayer.playbackState != Player.STATE_BUFFERING) {
      resetSoftRetry()
      retryAttempt = 0
      retryPlaybackNow(mediaPlayer)
    } else {
      resetSoftRetry()
    }
  }

  /**
   * Each call schedules one attempt. Without a validated network the attempt reschedules itself
   * and uses up attempts until the limit, after which only the network callback can resume.
   * Example: on the third call retryAttempt is 2, so the wait is 4 s and the counter becomes 3.
   */
  private fun scheduleSoftRetry() {
    val mediaPlayer = player ?: return
    if (!getPrefs().getBoolean(KEY_SHOULD_RESUME, false)) return
    val maxAttempts = if (isRadioLivePlayback()) MAX_RADIO_RETRY_ATTEMPTS else MAX_SOFT_RETRY_ATTEMPTS
    if (retryAttempt >= maxAttempts) return
    // Keeps at most one retry runnable pending.
    retryRunnable?.let { stateHandler.removeCallbacks(it) }
    val delay = SOFT_RETRY_DELAYS_MS[retryAttempt.coerceIn(0, SOFT_RETRY_DELAYS_MS.lastIndex)]
    retryAttempt += 1
    val runnable = Runnable {
      if (hasUsableNetwork()) retryPlaybackNow(mediaPlayer) else scheduleSoftRetry()
    }
    retryRunnable = runnable
    stateHandler.postDelayed(runnable, delay)
  }

  /**
   * Resumes from the larger of the stored and live positions. Radio-live never seeks. Example:
   * stored 90 000 ms and current 0 give a 90 000 ms gap, over 750, so it seeks; stored 90 000 with
   * current 89 500 skips the seek. If the player has no item, the saved state is restored first.
   */
  private fun retryPlaybackNow(mediaPlayer: ExoPlayer) {
    if (!getPrefs().getBoolean(KEY_SHOULD_RESUME, false)) return
    val radioLive = isRadioLivePlayback()
    val savedPositionMs = if (radioLive) 0L else getPrefs().getLong(KEY_POSITION, 0L).coerceAtLeast(0L)
    if (mediaPlayer.currentMediaItem == null) restorePlaybackState(mediaPlayer)
    if (mediaPlayer.currentMediaItem == null) return
    val currentPositionMs = mediaPlayer.currentPosition.coerceAtLeast(0L)
    val targetPositionMs = maxOf(currentPositionMs, savedPositionMs)
    val shouldSeek = !radioLive && targetPositionMs > 0L && targetPositionMs != C.TIME_UNSET && abs(currentPositionMs - targetPositionMs) > RETRY_SEEK_TOLERANCE_MS
    if (shouldSeek) mediaPlayer.seekTo(targetPositionMs)
    mediaPlayer.playWhenReady = true
    // After an error the player is IDLE, so it must be prepared again. READY and BUFFERING skip
    // prepare.
    if (mediaPlayer.playbackState == Player.STATE_IDLE || mediaPlayer.playbackState == Player.STATE_ENDED) mediaPlayer.prepare()
    mediaPlayer.play()
  }

  private fun resetSoftRetry() {
    retryRunnable?.let { stateHandler.removeCallbacks(it) }
    retryRunnable = null
    retryAttempt = 0
    lastErrorWasNetwork = false
  }

  /**
   * Items with file or content URIs are never retried. For other URIs, timeouts, connection
   * failures, bad HTTP statuses and unspecified IO errors count as recoverable.
   */
  private fun isRecoverablePlaybackError(error: PlaybackException): Boolean {
    val localUri = player?.currentMediaItem?.localConfiguration?.uri
    val localPlayback = localUri != null && (localUri.scheme == "content" || localUri.scheme == "file")
    if (localPlayback) return false

    return when (error.errorCode) {
      PlaybackException.ERROR_CODE_TIMEOUT,
      PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
      PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
      PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS -> true
      PlaybackException.ERROR_CODE_IO_UNSPECIFIED -> !localPlayback
      else -> false
    }
  }

  /**
   * Requires a network with both the internet and validated capabilities. If querying connectivity
   * throws, it reports a usable network, so the retry still runs.
   */
  private fun hasUsableNetwork(): Boolean {
    return runCatching {
      val connectivityManager = getSystemService(ConnectivityManager::class.java)!!
      val network = connectivityManager.activeNetwork ?: return false
      val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
      capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }.getOrDefault(true)
  }

  /**
   * A saved queue takes priority. The single-item keys are used only when no queue JSON decodes to
   * at least one item. The stored position applies to the restored current item, and radio-live
   * items start at 0.
   */
  private fun restorePlaybackState(mediaPlayer: ExoPlayer) {
    val prefs = getPrefs()
    val positionMs = prefs.getLong(KEY_POSITION, 0L).coerceAtLeast(0L)
    val shouldResume = prefs.getBoolean(KEY_SHOULD_RESUME, false)
    val repeatMode = prefs.getInt(KEY_REPEAT_MODE, Player.REPEAT_MODE_OFF)
    val shuffleEnabled = prefs.getBoolean(KEY_SHUFFLE_ENABLED, false)

    mediaPlayer.repeatMode = repeatMode
    mediaPlayer.shuffleModeEnabled = shuffleEnabled

    val queueItems = restoreQueueItems()
    if (queueItems.isNotEmpty()) {
      // Clamped to the decoded list because skipped entries shorten it. Example: a stored index of
      // 7 with 5 decoded items gives 4.
      val queueIndex = prefs.getInt(KEY_QUEUE_INDEX, 0).coerceIn(0, queueItems.lastIndex)
      val initialPositionMs = if (isRadioLiveItem(queueItems.getOrNull(queueIndex))) 0L else positionMs
      mediaPlayer.setMediaItems(queueItems, queueIndex, initialPositionMs)
      mediaPlayer.prepare()
      mediaPlayer.playWhenReady = shouldResume
      if (shouldResume) mediaPlayer.play()
      return
    }

    val uri = prefs.getString(KEY_URI, "")?.trim().orEmpty()
    if (uri.isBlank()) return

    val mediaItem = buildMediaItem(
      uri = uri,
      mediaId = prefs.getString(KEY_MEDIA_ID, "")?.trim().orEmpty(),
      title = prefs.getString(KEY_TITLE, "")?.trim().orEmpty(),
      artist = prefs.getString(KEY_ARTIST, "")?.trim().orEmpty(),
      album = prefs.getString(KEY_ALBUM, "")?.trim().orEmpty(),
      artwork = prefs.getString(KEY_ARTWORK, "")?.trim().orEmpty(),
      artistId = prefs.getLong(KEY_ARTIST_ID, 0L),
      artistAvatar = prefs.getString(KEY_ARTIST_AVATAR, "")?.trim().orEmpty(),
      playbackSource = prefs.getString(KEY_PLAYBACK_SOURCE, "")?.trim().orEmpty(),
      contestFinished = prefs.getBoolean(KEY_CONTEST_FINISHED, false)
    )

    val initialPositionMs = if (prefs.getString(KEY_PLAYBACK_SOURCE, "")?.trim().orEmpty() == RADIO_LIVE_PLAYBACK_SOURCE) 0L else positionMs
    mediaPlayer.setMediaItem(mediaItem, initialPositionMs)
    mediaPlayer.prepare()
    mediaPlayer.playWhenReady = shouldResume
    if (shouldResume) mediaPlayer.play()
  }

  /**
   * Without forceShouldResume the flag is playWhenReady or isPlaying. With no current item or URI
   * it returns early and keeps the old values. For a contest item that is not finished, the
   * artist, artist id and avatar are written as anonymous values.
   */
  private fun savePlaybackState(forceShouldResume: Boolean? = null) {
    val mediaPlayer = player ?: return
    val currentItem = mediaPlayer.currentMediaItem ?: return
    val uri = currentItem.localConfiguration?.uri?.toString().orEmpty()
    if (uri.isBlank()) return

    val metadata = currentItem.mediaMetadata
    // The keys PLAYBACK_SOURCE and CONTEST_FINISHED double as Bundle keys, and the avatar is read
    // from artist_avatar_url, matching what buildMediaItem puts in extras.
    val playbackSource = metadata.extras?.getString(KEY_PLAYBACK_SOURCE).orEmpty()
    val contestFinished = metadata.extras?.getBoolean(KEY_CONTEST_FINISHED, false) == true
    val anonymizeContest = playbackSource == "contest" && !contestFinished
    val shouldResume = forceShouldResume ?: (mediaPlayer.playWhenReady || mediaPlayer.isPlaying)
    val positionMs = if (playbackSource == RADIO_LIVE_PLAYBACK_SOURCE) 0L else mediaPlayer.currentPosition.coerceAtLeast(0L)

    getPrefs().edit()
      .putString(KEY_MEDIA_ID, currentItem.mediaId)
      .putString(KEY_URI, uri)
      .putString(KEY_TITLE, metadata.title?.toString().orEmpty())
      .putString(KEY_ARTIST, if (anonymizeContest) ANONYMOUS_CONTEST_ARTIST else metadata.artist?.toString().orEmpty())
      .putString(KEY_ALBUM, metadata.albumTitle?.toString().orEmpty())
      .putString(KEY_ARTWORK, metadata.artworkUri?.toString().orEmpty())
      .putLong(KEY_ARTIST_ID, if (anonymizeContest) 0L else metadata.extras?.getLong(KEY_ARTIST_ID, 0L) ?: 0L)
      .putString(KEY_ARTIST_AVATAR, if (anonymizeContest) "" else metadata.extras?.getString("artist_avatar_url").orEmpty())
      .putString(KEY_PLAYBACK_SOURCE, playbackSource)
      .putBoolean(KEY_CONTEST_FINISHED, contestFinished)
      // The saved queue is a window that starts at most 50 items before the current one, so this
      // is the current item's index within it.
      .putInt(KEY_QUEUE_INDEX, mediaPlayer.currentMediaItemIndex.coerceAtLeast(0).coerceAtMost(MAX_PERSISTED_QUEUE_ITEMS / 2))
      .putLong(KEY_POSITION, positionMs)
      .putBoolean(KEY_SHOULD_RESUME, shouldResume)
      .putInt(KEY_REPEAT_MODE, mediaPlayer.repeatMode)
      .putBoolean(KEY_SHUFFLE_ENABLED, mediaPlayer.shuffleModeEnabled)
      .putLong(KEY_UPDATED_AT, System.currentTimeMillis())
      .apply()
  }

  /**
   * Writes only the two modes, so a repeat or shuffle toggle persists without a full save.
   */
  private fun savePlaybackModes() {
    val mediaPlayer = player ?: return
    getPrefs().edit()
      .putInt(KEY_REPEAT_MODE, mediaPlayer.repeatMode)
      .putBoolean(KEY_SHUFFLE_ENABLED, mediaPlayer.shuffleModeEnabled)
      .apply()
  }

  /**
   * Takes up to 100 items, from 50 before the current index onward. Example: with 300 items and
   * current 120 it keeps 70 to 169 at relative index 50; with current 10 it keeps 0 to 99 at index
   * 10. Items without a URI are skipped, and the index is clamped to the kept list. It reads the
   * player, so it runs on the player's thread, and it returns null when nothing usable remains.
   */
  private fun captureQueuePersistenceSnapshot(): QueuePersistenceSnapshot? {
    val mediaPlayer = player ?: return null
    val totalItems = mediaPlayer.mediaItemCount
    if (totalItems <= 0) return null

    val currentIndex = mediaPlayer.currentMediaItemIndex.coerceIn(0, totalItems - 1)
    val startIndex = (currentIndex - MAX_PERSISTED_QUEUE_ITEMS / 2).coerceAtLeast(0)
    val endExclusive = (startIndex + MAX_PERSISTED_QUEUE_ITEMS).coerceAtMost(totalItems)
    val items = ArrayList<QueuePersistenceItem>(endExclusive - startIndex)

    for (index in startIndex until endExclusive) {
      val item = mediaPlayer.getMediaItemAt(index)
      val uri = item.localConfiguration?.uri?.toString().orEmpty()
      if (uri.isBlank()) continue

      val metadata = item.mediaMetadata
      val playbackSource = metadata.extras?.getString(KEY_PLAYBACK_SOURCE).orEmpty()
      val contestFinished = metadata.extras?.getBoolean(KEY_CONTEST_FINISHED, false) == true
      val anonymizeContest = playbackSource == "contest" && !contestFinished

      items.add(QueuePersistenceItem(
        uri = uri,
        mediaId = item.mediaId,
        title = metadata.title?.toString().orEmpty(),
        artist = if (anonymizeContest) ANONYMOUS_CONTEST_ARTIST else metadata.artist?.toString().orEmpty(),
        album = metadata.albumTitle?.toString().orEmpty(),
        artwork = metadata.artworkUri?.toString().orEmpty(),
        artistId = if (anonymizeContest) 0L else metadata.extras?.getLong(KEY_ARTIST_ID, 0L) ?: 0L,
        artistAvatar = if (anonymizeContest) "" else metadata.extras?.getString("artist_avatar_url").orEmpty(),
        playbackSource = playbackSource,
        contestFinished = contestFinished
      ))
    }

    if (items.isEmpty()) return null

    return QueuePersistenceSnapshot(
      items = items,
      queueIndex = (currentIndex - startIndex).coerceIn(0, items.lastIndex),
      repeatMode = mediaPlayer.repeatMode,
      shuffleEnabled = mediaPlayer.shuffleModeEnabled,
      updatedAt = System.currentTimeMillis()
    )
  }

  /**
   * Returns null for an empty list, so callers skip the write instead of storing an empty array.
   */
  private fun encodeQueueItems(items: List<QueuePersistenceItem>): String? {
    val queueArray = JSONArray()
    items.forEach { item ->
      queueArray.put(JSONObject().apply {
        put(JSON_URI, item.uri)
        put(JSON_MEDIA_ID, item.mediaId)
        put(JSON_TITLE, item.title)
        put(JSON_ARTIST, item.artist)
        put(JSON_ALBUM, item.album)
        put(JSON_ARTWORK, item.artwork)
        put(JSON_ARTIST_ID, item.artistId)
        put(JSON_ARTIST_AVATAR, item.artistAvatar)
        put(JSON_PLAYBACK_SOURCE, item.playbackSource)
        put(JSON_CONTEST_FINISHED, item.contestFinished)
      })
    }

    return if (queueArray.length() > 0) queueArray.toString() else null
  }

  /**
   * The caller must hold queuePersistenceLock. The snapshot's modes overwrite those stored by the
   * other save paths.
   */
  private fun persistQueueSnapshotLocked(snapshot: QueuePersistenceSnapshot, queueJson: String) {
    getPrefs().edit()
      .putString(KEY_QUEUE_JSON, queueJson)
      .putInt(KEY_QUEUE_INDEX, snapshot.queueIndex)
      .putInt(KEY_REPEAT_MODE, snapshot.repeatMode)
      .putBoolean(KEY_SHUFFLE_ENABLED, snapshot.shuffleEnabled)
      .putLong(KEY_QUEUE_UPDATED_AT, snapshot.updatedAt)
      .apply()
  }

  /**
   * The snapshot is taken on the calling thread, and only encoding and writing run on IO. A later
   * call cancels this job and bumps the generation, so a job already past its cancellation checks
   * still sees a stale generation under the lock and drops its write.
   */
  private fun saveQueueStateAsync() {
    val snapshot = captureQueuePersistenceSnapshot() ?: return
    val generation = queueSaveGeneration.incrementAndGet()
    queueSaveJob?.cancel()
    queueSaveJob = serviceScope.launch(Dispatchers.IO) {
      val queueJson = encodeQueueItems(snapshot.items) ?: return@launch
      if (!isActive) return@launch
      synchronized(queuePersistenceLock) {
        if (!isActive || queueSaveGeneration.get() != generation) return@launch
        persistQueueSnapshotLocked(snapshot, queueJson)
      }
    }
  }

  /**
   * Synchronous variant. Bumping the generation first stops any in-flight async job from writing
   * over this one, even if it is past its cancellation checks.
   */
  private fun saveQueueState() {
    queueSaveGeneration.incrementAndGet()
    queueSaveJob?.cancel()
    queueSaveJob = null
    val snapshot = captureQueuePersistenceSnapshot() ?: return
    val queueJson = encodeQueueItems(snapshot.items) ?: return
    synchronized(queuePersistenceLock) {
      persistQueueSnapshotLocked(snapshot, queueJson)
    }
  }

  /**
   * Malformed JSON yields an empty list. Entries that are not objects or have no URI are skipped,
   * and missing fields decode as blank strings, 0 or false.
   */
  private fun restoreQueueItems(): List<MediaItem> {
    val prefs = getPrefs()
    val rawQueue = prefs.getString(KEY_QUEUE_JSON, "")?.trim().orEmpty()
    if (rawQueue.isBlank()) return emptyList()

    return runCatching {
      val queueArray = JSONArray(rawQueue)
      buildList {
        for (index in 0 until queueArray.length()) {
          val item = queueArray.optJSONObject(index) ?: continue
          val uri = item.optString(JSON_URI).trim()
          if (uri.isBlank()) continue
          add(buildMediaItem(
            uri = uri,
            mediaId = item.optString(JSON_MEDIA_ID).trim(),
            title = item.optString(JSON_TITLE).trim(),
            artist = item.optString(JSON_ARTIST).trim(),
            album = item.optString(JSON_ALBUM).trim(),
            artwork = item.optString(JSON_ARTWORK).trim(),
            artistId = item.optLong(JSON_ARTIST_ID, 0L),
            artistAvatar = item.optString(JSON_ARTIST_AVATAR).trim(),
            playbackSource = item.optString(JSON_PLAYBACK_SOURCE).trim(),
            contestFinished = item.optBoolean(JSON_CONTEST_FINISHED, false)
          ))
        }
      }
    }.getOrDefault(emptyList())
  }

  /**
   * Builds items for both restore paths. The extras carry the artist id, avatar, playback source
   * and contest flag so the save paths and the radio checks can read them back. A blank title gets
   * a placeholder, a blank artist a fixed default, and an unfinished contest item always shows the
   * anonymous artist.
   */
  private fun buildMediaItem(
    uri: String,
    mediaId: String,
    title: String,
    artist: String,
    album: String,
    artwork: String,
    artistId: Long = 0L,
    artistAvatar: String = "",
    playbackSource: String = "",
    contestFinished: Boolean = false
  ): MediaItem {
    val extras = Bundle().apply {
      putLong(KEY_ARTIST_ID, artistId)
      putString("artist_avatar_url", artistAvatar)
      putString(KEY_PLAYBACK_SOURCE, playbackSource)
      putBoolean(KEY_CONTEST_FINISHED, contestFinished)
    }

    val safeArtist = if (playbackSource == "contest" && !contestFinished) ANONYMOUS_CONTEST_ARTIST else artist.ifBlank { "RADIO GRIND" }

    val metadata = MediaMetadata.Builder()
      .setTitle(title.ifBlank { "Без названия" })
      .setArtist(safeArtist)
      .setAlbumTitle(album)
      .setArtworkUri(artwork.takeIf { it.isNotBlank() }?.let(Uri::parse))
      .setExtras(extras)
      .build()

    return MediaItem.Builder()
      .setUri(uri)
      .setMediaId(mediaId)
      .setMediaMetadata(metadata)
      .build()
  }

  /**
   * If the current item's extras do not mark it radio-live, the saved playback source is checked
   * as well.
   */
  private fun isRadioLivePlayback(): Boolean {
    val currentSource = player?.currentMediaItem?.mediaMetadata?.extras?.getString(KEY_PLAYBACK_SOURCE).orEmpty()
    if (currentSource == RADIO_LIVE_PLAYBACK_SOURCE) return true
    return getPrefs().getString(KEY_PLAYBACK_SOURCE, "")?.trim() == RADIO_LIVE_PLAYBACK_SOURCE
  }

  private fun isRadioLiveItem(item: MediaItem?): Boolean {
    return item?.mediaMetadata?.extras?.getString(KEY_PLAYBACK_SOURCE).orEmpty() == RADIO_LIVE_PLAYBACK_SOURCE
  }

  /**
   * Any exception from the cache factory yields null, and the default factory is used.
   */
  private fun buildProtectedCacheMediaSourceFactory(): MediaSource.Factory? {
    return runCatching {
      RalmeNoDiskCache.createMediaSourceFactory(this)
    }.getOrNull()
  }

  /**
   * Writes only the flag and leaves the rest of the saved state as it is.
   */
  private fun rememberShouldResume(value: Boolean) {
    getPrefs().edit().putBoolean(KEY_SHOULD_RESUME, value).apply()
  }

  /**
   * One private file shared by every save and restore path in this class.
   */
  private fun getPrefs(): SharedPreferences = getSharedPreferences(PREFS_PLAYBACK, MODE_PRIVATE)
}
