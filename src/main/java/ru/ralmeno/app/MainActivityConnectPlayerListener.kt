/*
 * Relays Media3 player events from a MediaController to the activity, which resyncs its play
 * button, progress, mode buttons, track states, now-playing bubble and published playback state.
 * The ended-playlist and foreign-transition handlers run first and stop all further handling by
 * returning true. Queue extension and radio warm-up are skipped while playlistQueueResetInProgress
 * is set. In the radio section, radioPlaybackUiPlayingOverride is cleared once a radio item really
 * plays and forced false on idle or ended.
 */
package ru.ralmeno.app

import android.widget.FrameLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController

class MainActivityConnectPlayerListener internal constructor(
    private val activity: MainActivity,
    private val controller: MediaController,
) : Player.Listener {

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        activity.refreshPlayButton()
        activity.syncProgress()
        activity.syncModeButtons()
        activity.updateTrackStates()
        activity.updateNowPlayingBubble()
        activity.publishLocalMusicPlaybackStateSafe()
        // The radio surface is refreshed only in the radio section and only for a radio item; a
        // true isPlaying also clears the override.
        if (activity.activeSection == "radio" && activity.isRadioPlaybackItem(controller.currentMediaItem)) {
            if (isPlaying) {
                activity.radioPlaybackUiPlayingOverride = null
            }
            activity.refreshRadioSurfaceSafe()
        }
    }

    override fun onPlaybackStateChanged(state: Int) {
        // When the playlist-end handler reports that it handled the state, no other sync runs for
        // this change.
        if (activity.handlePlaylistPlaybackEndedIfNeeded(state)) {
            return
        }
        activity.syncNow()
        activity.syncProgress()
        activity.syncModeButtons()
        if (!activity.playlistQueueResetInProgress) {
            // 4 is Player.STATE_ENDED, so both calls receive true only when playback has ended.
            activity.extendPlaybackQueueIfPossible(state == 4)
            activity.maybeWarmRadioQueue(state == 4)
        }
        activity.preloadNextCoverSoon()
        activity.updateNowPlayingBubble()
        activity.publishLocalMusicPlaybackStateSafe()
        if (activity.activeSection == "radio" && activity.isRadioPlaybackItem(controller.currentMediaItem)) {
            // 3 is STATE_READY: the override is cleared only when ready and playing; 1
            // (STATE_IDLE) and 4 force it false, and buffering (2) leaves it unchanged.
            if (state == 3 && controller.isPlaying) {
                activity.radioPlaybackUiPlayingOverride = null
            }
            if (state == 1 || state == 4) {
                activity.radioPlaybackUiPlayingOverride = false
            }
            activity.refreshRadioSurfaceSafe()
        }
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
        activity.syncModeButtons()
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
        activity.syncModeButtons()
    }

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
        // Metadata changes are handled only for radio items; any other item returns at once.
        if (!activity.isRadioPlaybackItem(controller.currentMediaItem)) {
            return
        }
        activity.syncRadioNowPlayingFromMediaSession(controller.currentMediaItem)
        activity.syncNow()
        activity.updateNowPlayingBubble()
        if (activity.activeSection == "radio") {
            activity.refreshRadioSurfaceSafe()
        }
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // A true result ends handling; otherwise the new item, which may be null, goes to the
        // radio sync.
        if (activity.handlePlaylistForeignTransitionIfNeeded(mediaItem)) {
            return
        }
        activity.syncRadioNowPlayingFromMediaSession(mediaItem)
        activity.syncNow()
        activity.updateTrackStates()
        if (!activity.playlistQueueResetInProgress) {
            // A transition is never treated as ended playback, so both calls get false.
            activity.extendPlaybackQueueIfPossible(false)
            activity.maybeWarmRadioQueue(false)
        }
        activity.preloadNextCoverSoon()
        activity.updateNowPlayingBubble()
        activity.publishLocalMusicPlaybackStateSafe()
    }

    override fun onPlayerError(playbackException: PlaybackException) {
        activity.syncNow()
        activity.updateTrackStates()
        activity.updateNowPlayingBubble()
        activity.publishLocalMusicPlaybackStateSafe()
        if (activity.activeSection == "radio") {
            activity.refreshRadioSurfaceSafe()
        }
        // 2001 and 2002 are the network connection failure and timeout codes and share one
        // message, 2005 is file not found, and any other code gets a generic message.
        val message = when (playbackException.errorCode) {
            2001, 2002 -> "\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0435\u0442\u0435\u0432\u043e\u0433\u043e \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f"
            2005 -> "\u0410\u0443\u0434\u0438\u043e\u0444\u0430\u0439\u043b \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d"
            else -> "\u041e\u0448\u0438\u0431\u043a\u0430 \u0432\u043e\u0441\u043f\u0440\u043e\u0438\u0437\u0432\u0435\u0434\u0435\u043d\u0438\u044f"
        }
        // The snackbar is only shown once the screen root has been set up.
        val root: FrameLayout? = try {
            // Reading screenRoot before it is assigned throws
            // UninitializedPropertyAccessException, which is turned into null here.
            activity.screenRoot
        } catch (e: UninitializedPropertyAccessException) {
            null
        }
        if (root != null) {
            AppSnackbar.show(root, message)
        }
    }
}
