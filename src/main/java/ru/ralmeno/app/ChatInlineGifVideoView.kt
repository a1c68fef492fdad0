/*
 * Plays a muted, looping video as an inline GIF inside a chat frame, with the lazily created
 * VideoView at index 0 beneath a text placeholder, an optional first-frame poster image and a
 * centered progress panel. An outside manager drives it through setPlaybackMode (INACTIVE,
 * PREWARM, ACTIVE) and setViewportMotionActive. ensurePlayer creates a player only when the mode
 * is not INACTIVE, no viewport motion is running and any required poster gate was cleared by
 * setFirstFramePoster or markFirstFramePosterUnavailable. Each player gets a generation number,
 * and callbacks from a player that is no longer current are dropped. Failures release the player
 * and retry on a growing delay, and INACTIVE pauses at once but frees the player only after a
 * grace delay.
 */
package ru.ralmeno.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import android.view.View
import java.util.Locale

/**
 * A targetWidthPx or fallbackHeightPx of 0 means not given, so sizing falls back to measured or
 * layout sizes. firstFramePosterIdentity defaults to the initial sourceUrl and
 * surfaceOwnerIdentity to the poster identity; neither follows later changes to sourceUrl.
 */
class ChatInlineGifVideoView(
  context: Context,
  private var sourceUrl: String,
  private val targetWidthPx: Int = 0,
  private val fallbackHeightPx: Int = 0,
  private val lockFrameGeometry: Boolean = false,
  private val firstFramePosterEnabled: Boolean = false,
  private val firstFramePosterRequiredBeforePlayback: Boolean = false,
  private val firstFramePosterIdentity: String = sourceUrl,
  private val surfaceOwnerIdentity: String = firstFramePosterIdentity,
  private val strictSurfaceOwnershipEnabled: Boolean = false,
  private val onPreparedGeometry: ((Int, Int) -> Unit)? = null,
  private val onBeforeSizeChange: (() -> Unit)? = null,
  private val onApplyHeightChange: ((ChatInlineGifVideoView, Int) -> Unit)? = null,
  private var onOpenMessageActions: (() -> Unit)? = null,
  private var onOpenFullscreen: () -> Unit
) : FrameLayout(context) {
  /**
   * Retry, release and reveal delays are posted here on the main thread; the cancel helpers remove
   * the runnables by reference.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Reused by copyBoundsOnScreen so a bounds query allocates no array.
   */
  private val locationOnScreen = IntArray(2)
  private val placeholder = TextView(context).apply {
    text = "GIF"
    textSize = 12f
    gravity = Gravity.CENTER
    setTextColor(Color.rgb(126, 159, 194))
  }
  /**
   * Stacked above the placeholder; showPosterOrPlaceholder shows exactly one of the two while no
   * playback frame has been revealed.
   */
  private val firstFramePoster = ImageView(context).apply {
    scaleType = ImageView.ScaleType.FIT_CENTER
    adjustViewBounds = false
    visibility = View.GONE
    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    isClickable = false
    isFocusable = false
  }
  private var videoView: VideoView? = null
  private var playbackMode = ChatInlineGifPlaybackMode.INACTIVE
  private var retryCount = 0
  /**
   * prepared becomes true only in the prepared callback; preparing runs from ensurePlayer until
   * prepared or error. releasePlayer clears both.
   */
  private var prepared = false
  private var preparing = false
  /**
   * These two flags mirror whether retryRunnable and releaseRunnable are posted, so scheduling
   * never double-posts and cancelling only touches the handler when needed.
   */
  private var retryScheduled = false
  private var releaseScheduled = false
  /**
   * Set once FAILURE_MESSAGE_AFTER_ATTEMPTS failures in a row have happened; a tap then retries
   * instead of opening fullscreen, and showPlaceholderLabel stops overwriting the failure text.
   */
  private var terminalFailure = false
  private var viewportMotionActive = false
  /**
   * -1 means no buffering update has arrived for the current player; releasePlayer resets it.
   */
  private var lastBufferPercent = -1
  /**
   * While true, canCreatePlayerNow is false, so no player starts until a poster is committed or
   * declared unavailable.
   */
  private var firstFramePosterGatePending = firstFramePosterEnabled && firstFramePosterRequiredBeforePlayback
  private var firstFramePosterBitmap: Bitmap? = null
  private var firstFramePosterEventListener: ((ChatInlineGifVideoView, ChatVideoGifFirstFramePosterEvent) -> Unit)? = null
  private var surfaceOwnershipEventListener: ((ChatInlineGifVideoView, ChatVideoGifSurfaceOwnershipEvent) -> Unit)? = null
  /**
   * Bumped for every new player and on every release; callbacks carry the value they were created
   * with. The stale marker starts at MIN_VALUE so the first stale generation is always reported.
   */
  private var playerGeneration = 0L
  private var lastReportedStalePlayerGeneration = Long.MIN_VALUE
  /**
   * playerHasRenderedFrame is set when the player reports rendering start; playbackFrameRendered
   * is set only after the poster has actually been hidden over an active frame.
   */
  private var playbackFrameRendered = false
  private var playerHasRenderedFrame = false
  /**
   * Keeps LOADING_UI_SUPPRESSED to one event per player.
   */
  private var loadingUiSuppressionReported = false
  /**
   * Video size held back while viewport motion is active and applied when motion stops; 0 means
   * nothing pending.
   */
  private var pendingPreparedVideoWidth = 0
  private var pendingPreparedVideoHeight = 0
  private var playbackManagerDetachListener: ((ChatInlineGifVideoView) -> Unit)? = null
  private var playbackResourceListener: ((ChatInlineGifVideoView, ChatInlineGifPlaybackResourceEvent, Int, Int) -> Unit)? = null
  /**
   * Indeterminate until a buffer percentage is known; max 100 matches the clamped percent.
   */
  private val progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
    max = 100
    isIndeterminate = true
  }
  private val progressLabel = TextView(context).apply {
    text = "Загрузка…"
    textSize = 11f
    gravity = Gravity.CENTER
    setTextColor(Color.WHITE)
  }
  private val progressPanel = LinearLayout(context).apply {
    orientation = LinearLayout.VERTICAL
    gravity = Gravity.CENTER
    visibility = View.GONE
    setPadding(dp(10), dp(8), dp(10), dp(8))
    setBackgroundColor(Color.argb(176, 5, 11, 19))
    addView(progress, LinearLayout.LayoutParams(dp(104), dp(5)))
    addView(progressLabel, LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply {
      topMargin = dp(5)
    })
  }
  /**
   * Conditions are checked again because mode, motion, poster gate or attachment may have changed
   * during the delay; if any blocks, the retry chain just stops until another call reaches
   * ensurePlayer.
   */
  private val retryRunnable = Runnable {
    retryScheduled = false
    if (playbackMode != ChatInlineGifPlaybackMode.INACTIVE && canCreatePlayerNow() && isAttachedToWindow) {
      ensurePlayer()
    }
  }
  /**
   * Release happens only if the mode is still INACTIVE after the grace delay, so a quick return to
   * PREWARM or ACTIVE keeps the warm player.
   */
  private val releaseRunnable = Runnable {
    releaseScheduled = false
    if (playbackMode == ChatInlineGifPlaybackMode.INACTIVE) {
      releasePlayer()
    }
  }

  /**
   * Children are added as placeholder, poster, then progress panel; the VideoView is inserted at
   * index 0 later so all overlays stay above it. FOCUS_BLOCK_DESCENDANTS keeps focus on this
   * frame.
   */
  init {
    setBackgroundColor(Color.rgb(6, 12, 20))
    isClickable = true
    isFocusable = true
    descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    contentDescription = "GIF"
    setOnClickListener {
      if (terminalFailure) {
        retryAfterUserAction()
      } else {
        onOpenFullscreen()
      }
    }
    applyInteractionCallbacks()
    addView(placeholder, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    addView(firstFramePoster, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    addView(progressPanel, LayoutParams(
      LayoutParams.WRAP_CONTENT,
      LayoutParams.WRAP_CONTENT,
      Gravity.CENTER
    ))
  }

  internal fun setFirstFramePosterEventListener(
    listener: ((ChatInlineGifVideoView, ChatVideoGifFirstFramePosterEvent) -> Unit)?
  ) {
    firstFramePosterEventListener = listener
  }

  internal fun setSurfaceOwnershipEventListener(
    listener: ((ChatInlineGifVideoView, ChatVideoGifSurfaceOwnershipEvent) -> Unit)?
  ) {
    surfaceOwnershipEventListener = listener
  }

  /**
   * The placeholder is returned as the view a poster loader can attach to.
   */
  internal fun firstFramePosterAnchorForLoad(): View = placeholder

  internal fun setFirstFramePoster(identity: String, bitmap: Bitmap): Boolean =
    setFirstFramePoster(surfaceOwnerIdentity, identity, bitmap)

  /**
   * Checks run in order: owner identity (rejection reported), poster feature enabled and bitmap
   * not recycled (silent false), then trimmed poster identity (rejection reported). An accepted
   * poster clears the gate; if an active frame is already visible the bitmap is stored but kept
   * hidden and reported as POSTER_LATE.
   */
  internal fun setFirstFramePoster(
    ownerIdentity: String,
    identity: String,
    bitmap: Bitmap
  ): Boolean {
    if (!ownsSurface(ownerIdentity)) {
      reportSurfaceOwnership(ChatVideoGifSurfaceOwnershipEvent.OWNER_COMMIT_REJECTED)
      return false
    }
    if (!firstFramePosterEnabled || bitmap.isRecycled) return false
    if (identity.trim() != firstFramePosterIdentity.trim()) {
      reportSurfaceOwnership(ChatVideoGifSurfaceOwnershipEvent.OWNER_COMMIT_REJECTED)
      return false
    }
    firstFramePosterBitmap = bitmap
    firstFramePosterGatePending = false
    firstFramePoster.setImageBitmap(bitmap)
    if (playbackMode == ChatInlineGifPlaybackMode.ACTIVE && playbackFrameRendered) {
      firstFramePoster.visibility = View.GONE
      firstFramePosterEventListener?.invoke(this, ChatVideoGifFirstFramePosterEvent.POSTER_LATE)
    } else {
      showPosterOrPlaceholder()
      firstFramePosterEventListener?.invoke(this, ChatVideoGifFirstFramePosterEvent.POSTER_SHOWN)
    }
    reportSurfaceOwnership(ChatVideoGifSurfaceOwnershipEvent.POSTER_COMMIT_ACCEPTED)
    resumeAfterPosterGateIfNeeded()
    return true
  }

  internal fun markFirstFramePosterUnavailable(identity: String): Boolean =
    markFirstFramePosterUnavailable(surfaceOwnerIdentity, identity)

  /**
   * Clears the poster gate without a bitmap, so the placeholder stays visible and playback may
   * begin; same owner and identity checks as setFirstFramePoster.
   */
  internal fun markFirstFramePosterUnavailable(
    ownerIdentity: String,
    identity: String
  ): Boolean {
    if (!ownsSurface(ownerIdentity)) {
      reportSurfaceOwnership(ChatVideoGifSurfaceOwnershipEvent.OWNER_COMMIT_REJECTED)
      return false
    }
    if (!firstFramePosterEnabled) return false
    if (identity.trim() != firstFramePosterIdentity.trim()) {
      reportSurfaceOwnership(ChatVideoGifSurfaceOwnershipEvent.OWNER_COMMIT_REJECTED)
      return false
    }
    firstFramePosterGatePending = false
    showPosterOrPlaceholder()
    reportSurfaceOwnership(ChatVideoGifSurfaceOwnershipEvent.POSTER_UNAVAILABLE_ACCEPTED)
    resumeAfterPosterGateIfNeeded()
    return true
  }

  internal fun firstFramePosterGatePendingForTest(): Boolean = firstFramePosterGatePending

  internal fun surfaceOwnerIdentityForTest(): String = surfaceOwnerIdentity

  internal fun setPlaybackManagerDetachListener(listener: ((ChatInlineGifVideoView) -> Unit)?) {
    playbackManagerDetachListener = listener
  }

  internal fun setPlaybackResourceListener(
    listener: ((ChatInlineGifVideoView, ChatInlineGifPlaybackResourceEvent, Int, Int) -> Unit)?
  ) {
    playbackResourceListener = listener
  }

  /**
   * Returns false and leaves outBounds untouched when the view is not shown or has no size.
   * Example: at screen position (10, 200) with size 300x150 the result is Rect(10, 200, 310, 350).
   */
  internal fun copyBoundsOnScreen(outBounds: Rect): Boolean {
    if (!isShown || width <= 0 || height <= 0) return false
    getLocationOnScreen(locationOnScreen)
    outBounds.set(
      locationOnScreen[0],
      locationOnScreen[1],
      locationOnScreen[0] + width,
      locationOnScreen[1] + height
    )
    return true
  }

  /**
   * Off-screen or unsized views count as 0 visible pixels.
   */
  fun visibleAreaPx(viewport: Rect): Int {
    val bounds = Rect()
    if (!copyBoundsOnScreen(bounds)) return 0
    return ChatInlineGifViewportPolicy.intersectionAreaPx(bounds, viewport)
  }

  /**
   * Re-applying the current mode is not a no-op: INACTIVE re-arms the delayed release, while
   * PREWARM or ACTIVE cancel any pending release and create or resume the player. For a real mode
   * change with the poster feature on, playbackFrameRendered is cleared so the poster covers the
   * surface until a new frame is revealed.
   */
  internal fun setPlaybackMode(nextMode: ChatInlineGifPlaybackMode) {
    if (playbackMode == nextMode) {
      when (nextMode) {
        ChatInlineGifPlaybackMode.INACTIVE -> schedulePlayerRelease()
        ChatInlineGifPlaybackMode.PREWARM,
        ChatInlineGifPlaybackMode.ACTIVE -> {
          cancelPlayerRelease()
          if (videoView == null && canCreatePlayerNow() && !retryScheduled) {
            ensurePlayer()
          } else if (prepared && nextMode == ChatInlineGifPlaybackMode.ACTIVE) {
            playPreparedPlayer()
          }
        }
      }
      return
    }
    playbackMode = nextMode
    if (firstFramePosterEnabled && nextMode != ChatInlineGifPlaybackMode.ACTIVE) {
      playbackFrameRendered = false
    } else if (firstFramePosterEnabled && nextMode == ChatInlineGifPlaybackMode.ACTIVE) {
      playbackFrameRendered = false
      showPosterOrPlaceholder()
    }
    when (nextMode) {
      // Failure counting restarts for the next activation; the player is paused now and freed only
      // after PLAYER_RELEASE_GRACE_MS.
      ChatInlineGifPlaybackMode.INACTIVE -> {
        cancelRetry()
        retryCount = 0
        pauseAndShowPlaceholder()
        schedulePlayerRelease()
      }
      ChatInlineGifPlaybackMode.PREWARM -> {
        cancelPlayerRelease()
        if (canCreatePlayerNow()) ensurePlayer()
        // A player prepared earlier is paused here and kept warm for a later switch to ACTIVE.
        if (prepared) {
          parkPreparedPlayer()
        }
      }
      ChatInlineGifPlaybackMode.ACTIVE -> {
        cancelPlayerRelease()
        if (canCreatePlayerNow()) ensurePlayer()
        if (prepared) {
          playPreparedPlayer()
        }
      }
    }
  }

  /**
   * Tracks scrolling: while motion is active canCreatePlayerNow is false, so prepared players keep
   * their state and no new player starts. Remote sources also drop pending retries during motion;
   * local sources keep them.
   */
  internal fun setViewportMotionActive(active: Boolean) {
    if (viewportMotionActive == active) return
    viewportMotionActive = active
    if (active) {
      if (!isLocalPlaybackSource()) {
        cancelRetry()
      }
      if (prepared && playbackMode == ChatInlineGifPlaybackMode.ACTIVE) {
        playPreparedPlayer()
      } else if (prepared && playbackMode == ChatInlineGifPlaybackMode.PREWARM) {
        parkPreparedPlayer()
      } else if (
        playbackMode != ChatInlineGifPlaybackMode.INACTIVE &&
          videoView == null &&
          !retryScheduled &&
          canCreatePlayerNow()
      ) {
        ensurePlayer()
      } else if (!preparing) {
        hideLoadingProgress()
      }
    } else {
      // Geometry deferred during motion is applied first, so the relayout happens once motion has
      // stopped.
      if (pendingPreparedVideoWidth > 0 && pendingPreparedVideoHeight > 0) {
        val width = pendingPreparedVideoWidth
        val height = pendingPreparedVideoHeight
        pendingPreparedVideoWidth = 0
        pendingPreparedVideoHeight = 0
        applyPreparedAspectRatio(width, height)
      }
      // ensurePlayer itself still returns early while the poster gate is pending.
      if (playbackMode != ChatInlineGifPlaybackMode.INACTIVE && isAttachedToWindow && videoView == null && !retryScheduled) {
        ensurePlayer()
      } else if (prepared && playbackMode == ChatInlineGifPlaybackMode.ACTIVE) {
        playPreparedPlayer()
      }
    }
  }

  internal fun pauseForViewportMotion() {
    setViewportMotionActive(true)
  }

  internal fun playbackModeForTest(): ChatInlineGifPlaybackMode = playbackMode

  internal fun releaseScheduledForTest(): Boolean = releaseScheduled

  internal fun currentSourceUrl(): String = sourceUrl

  /**
   * A player counts as resident while it is still preparing, before videoView could be asked about
   * readiness.
   */
  internal fun hasResidentPlayerForManager(): Boolean = videoView != null || preparing

  internal fun viewportMotionActiveForTest(): Boolean = viewportMotionActive

  internal fun frameGeometryLockedForTest(): Boolean = lockFrameGeometry

  internal fun updateInteractionCallbacks(onOpenMessageActions: (() -> Unit)?, onOpenFullscreen: () -> Unit) {
    this.onOpenMessageActions = onOpenMessageActions
    this.onOpenFullscreen = onOpenFullscreen
    applyInteractionCallbacks()
  }

  /**
   * A null actions callback removes the long-press handler entirely.
   */
  private fun applyInteractionCallbacks() {
    val actions = onOpenMessageActions
    if (actions == null) {
      setOnLongClickListener(null)
      isLongClickable = false
    } else {
      ChatMessageMediaLongPressBinder.bind(this, actions)
    }
  }

  internal fun updateSourceUrl(rawUrl: String) {
    updateSourceUrl(surfaceOwnerIdentity, rawUrl)
  }

  internal fun promoteCachedSourceUrl(rawUrl: String): Boolean =
    promoteCachedSourceUrl(surfaceOwnerIdentity, rawUrl)

  /**
   * Swaps the source only while no player exists, is preparing or is prepared; otherwise returns
   * false and leaves the current source playing.
   */
  internal fun promoteCachedSourceUrl(
    ownerIdentity: String,
    rawUrl: String
  ): Boolean {
    if (!ownsSurface(ownerIdentity)) {
      reportSurfaceOwnership(ChatVideoGifSurfaceOwnershipEvent.OWNER_COMMIT_REJECTED)
      return false
    }
    if (videoView != null || preparing || prepared) return false
    return updateSourceUrl(ownerIdentity, rawUrl)
  }

  /**
   * The URL is trimmed; blank or unchanged input returns false. A swap tears down the player and
   * clears failure state before assigning the new URL, then rebuilds if the mode and gates allow.
   * The ownership identities are not changed by a new URL.
   */
  internal fun updateSourceUrl(ownerIdentity: String, rawUrl: String): Boolean {
    if (!ownsSurface(ownerIdentity)) {
      reportSurfaceOwnership(ChatVideoGifSurfaceOwnershipEvent.OWNER_COMMIT_REJECTED)
      return false
    }
    val clean = rawUrl.trim()
    if (clean.isBlank() || clean == sourceUrl) return false
    cancelRetry()
    cancelPlayerRelease()
    releasePlayer()
    retryCount = 0
    terminalFailure = false
    showPlaceholderLabel()
    sourceUrl = clean
    reportSurfaceOwnership(ChatVideoGifSurfaceOwnershipEvent.SOURCE_COMMIT_ACCEPTED)
    if (playbackMode != ChatInlineGifPlaybackMode.INACTIVE && canCreatePlayerNow() && isAttachedToWindow) {
      ensurePlayer()
    }
    return true
  }

  /**
   * Frees the player immediately with no grace delay; the poster bitmap and poster gate are kept.
   */
  fun release() {
    playbackMode = ChatInlineGifPlaybackMode.INACTIVE
    cancelRetry()
    cancelPlayerRelease()
    retryCount = 0
    terminalFailure = false
    showPlaceholderLabel()
    releasePlayer()
  }

  /**
   * Returns early when inactive, gated, already preparing, already holding a player or without a
   * source. The overlays are reset before the surface exists, and the new generation is captured
   * by every listener below so late callbacks from this player can be recognized.
   */
  private fun ensurePlayer() {
    cancelPlayerRelease()
    if (playbackMode == ChatInlineGifPlaybackMode.INACTIVE || !canCreatePlayerNow() || preparing || videoView != null || sourceUrl.isBlank()) return
    preparing = true
    prepared = false
    playbackFrameRendered = false
    playerHasRenderedFrame = false
    terminalFailure = false
    showPlaceholderLabel()
    showPosterOrPlaceholder()
    showLoadingProgress()
    val generation = nextPlayerGeneration()
    val view = VideoView(context).apply {
      setBackgroundColor(Color.TRANSPARENT)
      // The player neither requests audio focus nor plays sound (volume is set to 0 below).
      setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE)
      isFocusable = false
      isFocusableInTouchMode = false
      isClickable = false
      importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
      clearFocus()
      setOnPreparedListener { player ->
        if (!ownsCurrentPlayer(this, generation)) return@setOnPreparedListener
        // Looping GIF playback must not keep the screen awake.
        player.setScreenOnWhilePlaying(false)
        holder.setKeepScreenOn(false)
        keepScreenOn = false
        player.setOnBufferingUpdateListener { _, percent ->
          if (ownsCurrentPlayer(this, generation)) updateBufferingProgress(percent)
        }
        preparing = false
        prepared = true
        retryCount = 0
        terminalFailure = false
        playbackResourceListener?.invoke(
          this@ChatInlineGifVideoView,
          ChatInlineGifPlaybackResourceEvent.PREPARED,
          0,
          0
        )
        showPlaceholderLabel()
        // While scrolling, resizing is deferred to the pending fields and applied by
        // setViewportMotionActive(false).
        if (viewportMotionActive) {
          pendingPreparedVideoWidth = player.videoWidth
          pendingPreparedVideoHeight = player.videoHeight
        } else {
          applyPreparedAspectRatio(player.videoWidth, player.videoHeight)
        }
        player.isLooping = true
        player.setVolume(0f, 0f)
        // The mode is read at preparation time; it may have changed since ensurePlayer ran.
        when (playbackMode) {
          ChatInlineGifPlaybackMode.INACTIVE -> {
            pauseAndShowPlaceholder()
            schedulePlayerRelease()
          }
          ChatInlineGifPlaybackMode.PREWARM -> parkPreparedPlayer()
          ChatInlineGifPlaybackMode.ACTIVE -> playPreparedPlayer()
        }
      }
      setOnInfoListener { _, what, _ ->
        if (!ownsCurrentPlayer(this, generation)) return@setOnInfoListener false
        when (what) {
          MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
            // With a poster the progress UI is never shown. Otherwise the last percent is used
            // only when it is 1..99: 45 shows 45%, while -1, 0 or 100 give the indeterminate
            // panel.
            if (firstFramePosterEnabled) {
              if (!playbackFrameRendered) showPosterOrPlaceholder()
              suppressLoadingUiForPoster()
            } else {
              val bufferPercent = lastBufferPercent
              showLoadingProgress(bufferPercent.takeIf { it in 1..99 })
            }
            true
          }
          MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
            hideLoadingProgress()
            true
          }
          // The poster is not hidden here; revealPlaybackFrameAfterSurfaceCommit waits so the
          // surface has a visible frame first.
          MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
            playerHasRenderedFrame = true
            revealPlaybackFrameAfterSurfaceCommit(this, generation)
            true
          }
          else -> false
        }
      }
      // Returning true marks every error handled, including stale ones, so VideoView does not run
      // its own error handling.
      setOnErrorListener { _, what, extra ->
        if (ownsCurrentPlayer(this, generation)) handlePlaybackError(what, extra)
        true
      }
      onOpenMessageActions?.let { actions ->
        ChatMessageMediaLongPressBinder.bind(this, actions)
      }
      setVideoURI(Uri.parse(sourceUrl))
    }
    videoView = view
    view.clearFocus()
    // Index 0 keeps the video under the placeholder, poster and progress panel.
    addView(view, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
    // A start failure goes through the same error and retry path as a player error. On a fresh
    // player playerHasRenderedFrame was just reset, so the warm reveal normally waits for the
    // rendering-start info event.
    runCatching { view.start() }
      .onSuccess {
        if (firstFramePosterEnabled && playerHasRenderedFrame) {
          revealWarmPlaybackFrameAfterStart(view, generation)
        }
      }
      .onFailure { handlePlaybackError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0) }
  }

  /**
   * Usable sizes are always reported first. Locked frames keep their size and fit the video
   * inside. Otherwise the width comes from targetWidthPx, then the measured width, then the layout
   * width, or the method gives up; the fallback height comes from fallbackHeightPx, then the
   * layout height, then the width (square).
   */
  private fun applyPreparedAspectRatio(videoWidth: Int, videoHeight: Int) {
    if (ChatStableMediaGeometryPolicy.isUsableHint(videoWidth, videoHeight)) {
      onPreparedGeometry?.invoke(videoWidth, videoHeight)
    }
    if (lockFrameGeometry) {
      applyLockedContentAspectRatio(videoWidth, videoHeight)
      return
    }
    val params = layoutParams ?: return
    val resolvedWidth = when {
      targetWidthPx > 0 -> targetWidthPx
      width > 0 -> width
      params.width > 0 -> params.width
      else -> return
    }
    val resolvedFallbackHeight = when {
      fallbackHeightPx > 0 -> fallbackHeightPx
      params.height > 0 -> params.height
      else -> resolvedWidth
    }
    val nextHeight = resolveAspectHeightPx(resolvedWidth, resolvedFallbackHeight, videoWidth, videoHeight)
    if (params.height == nextHeight) return
    // When a height-change callback is given it owns the resize and the layout params are left
    // alone.
    onApplyHeightChange?.let { applyHeightChange ->
      applyHeightChange(this, nextHeight)
      return
    }
    onBeforeSizeChange?.invoke()
    params.height = nextHeight
    layoutParams = params
    requestLayout()
  }

  /**
   * Fits the VideoView inside a fixed frame. Here the measured height wins over the layout height
   * and fallbackHeightPx; without a usable frame size or player nothing changes.
   */
  private fun applyLockedContentAspectRatio(videoWidth: Int, videoHeight: Int) {
    val view = videoView ?: return
    val frameParams = layoutParams
    val frameWidth = when {
      targetWidthPx > 0 -> targetWidthPx
      width > 0 -> width
      frameParams != null && frameParams.width > 0 -> frameParams.width
      else -> return
    }
    val frameHeight = when {
      height > 0 -> height
      frameParams != null && frameParams.height > 0 -> frameParams.height
      fallbackHeightPx > 0 -> fallbackHeightPx
      else -> return
    }
    val (contentWidth, contentHeight) =
      resolveContentBoundsPx(frameWidth, frameHeight, videoWidth, videoHeight)
    // Skips the assignment when the params already match, avoiding a needless relayout.
    val currentParams = view.layoutParams as? LayoutParams
    if (
      currentParams?.width == contentWidth &&
        currentParams.height == contentHeight &&
        currentParams.gravity == Gravity.CENTER
    ) {
      return
    }
    view.layoutParams = LayoutParams(
      contentWidth,
      contentHeight,
      Gravity.CENTER
    )
  }

  /**
   * Runs only for a prepared player in ACTIVE mode. With a poster, the poster stays up until a
   * frame is revealed and loading UI is suppressed; without one, the placeholder and progress
   * panel are hidden right away.
   */
  private fun playPreparedPlayer() {
    val view = videoView ?: return
    if (!prepared || playbackMode != ChatInlineGifPlaybackMode.ACTIVE) return
    if (firstFramePosterEnabled) {
      if (!playbackFrameRendered) {
        showPosterOrPlaceholder()
      }
      suppressLoadingUiForPoster()
    } else {
      placeholder.visibility = View.GONE
      hideLoadingProgress()
    }
    runCatching { view.start() }
      .onSuccess {
        if (firstFramePosterEnabled && playerHasRenderedFrame) {
          // A player that already rendered a frame (resumed from PREWARM) gets no new
          // rendering-start event, so the reveal is triggered here.
          revealWarmPlaybackFrameAfterStart(view, playerGeneration)
        }
      }
      .onFailure { handlePlaybackError(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0) }
  }

  private fun revealWarmPlaybackFrameAfterStart(
    view: VideoView,
    generation: Long
  ) {
    revealPlaybackFrameAfterSurfaceCommit(view, generation)
  }

  // Waits two animation frames and a short hold so the surface shows a real frame before the poster is hidden.
  private fun revealPlaybackFrameAfterSurfaceCommit(
    view: VideoView,
    generation: Long
  ) {
    view.postOnAnimation {
      view.postOnAnimation {
        handler.postDelayed({
          if (
            ownsCurrentPlayer(view, generation) &&
              prepared &&
              playbackMode == ChatInlineGifPlaybackMode.ACTIVE &&
              playerHasRenderedFrame
          ) {
            revealPlaybackFrameIfActive()
          }
        }, VIDEO_SURFACE_REVEAL_HOLD_MS)
      }
    }
  }

  /**
   * Hides the poster and placeholder once per activation; later calls return early because
   * playbackFrameRendered is already set.
   */
  private fun revealPlaybackFrameIfActive() {
    if (
      !firstFramePosterEnabled ||
        playbackMode != ChatInlineGifPlaybackMode.ACTIVE ||
        !prepared ||
        playbackFrameRendered
    ) {
      return
    }
    playbackFrameRendered = true
    firstFramePoster.visibility = View.GONE
    placeholder.visibility = View.GONE
    firstFramePosterEventListener?.invoke(
      this,
      ChatVideoGifFirstFramePosterEvent.PLAYBACK_RENDERED
    )
  }

  /**
   * After the poster gate clears, either starts a first player or resumes a prepared one; it does
   * nothing while inactive, detached, scrolling or still gated.
   */
  private fun resumeAfterPosterGateIfNeeded() {
    if (playbackMode == ChatInlineGifPlaybackMode.INACTIVE || !isAttachedToWindow || !canCreatePlayerNow()) return
    when {
      videoView == null && !preparing && !retryScheduled -> ensurePlayer()
      prepared && playbackMode == ChatInlineGifPlaybackMode.ACTIVE -> playPreparedPlayer()
    }
  }

  /**
   * Parking pauses a prepared player in PREWARM and lets the poster or placeholder cover the
   * paused surface.
   */
  private fun parkPreparedPlayer() {
    val view = videoView ?: return
    if (!prepared || playbackMode != ChatInlineGifPlaybackMode.PREWARM) return
    runCatching { view.pause() }
    playbackFrameRendered = false
    showPosterOrPlaceholder()
    hideLoadingProgress()
  }

  private fun pauseAndShowPlaceholder() {
    videoView?.let { view -> runCatching { view.pause() } }
    playbackFrameRendered = false
    hideLoadingProgress()
    showPosterOrPlaceholder()
  }

  /**
   * The ERROR event is reported before teardown. When the mode is INACTIVE or a gate blocks, no
   * retry is scheduled and a later mode, motion or gate change recreates the player. Example: the
   * first failure retries after 350 ms; the 8th shows the failure text and retries after 12000 ms,
   * and later ones keep that delay.
   */
  private fun handlePlaybackError(what: Int, extra: Int) {
    preparing = false
    prepared = false
    playbackResourceListener?.invoke(
      this,
      ChatInlineGifPlaybackResourceEvent.ERROR,
      what,
      extra
    )
    playbackFrameRendered = false
    hideLoadingProgress()
    showPosterOrPlaceholder()
    cancelPlayerRelease()
    releasePlayer()
    if (playbackMode == ChatInlineGifPlaybackMode.INACTIVE || !canCreatePlayerNow()) return
    retryCount = (retryCount + 1).coerceAtMost(Int.MAX_VALUE)
    if (retryCount >= FAILURE_MESSAGE_AFTER_ATTEMPTS) showRecoveringFailure()
    retryScheduled = true
    handler.postDelayed(retryRunnable, retryDelayMs(retryCount))
  }

  /**
   * Runs only from a tap in the failure state; restarts counting from zero and rebuilds at once if
   * allowed.
   */
  private fun retryAfterUserAction() {
    if (!terminalFailure || sourceUrl.isBlank()) return
    terminalFailure = false
    retryCount = 0
    cancelRetry()
    cancelPlayerRelease()
    releasePlayer()
    showPlaceholderLabel()
    if (playbackMode != ChatInlineGifPlaybackMode.INACTIVE && canCreatePlayerNow() && isAttachedToWindow) {
      ensurePlayer()
    }
  }

  private fun canCreatePlayerNow(): Boolean = !viewportMotionActive && !firstFramePosterGatePending

  /**
   * Prefix check after lowercasing, so FILE: and file: both count as local.
   */
  private fun isLocalPlaybackSource(): Boolean {
    val normalized = sourceUrl.trimStart().lowercase(Locale.ROOT)
    return normalized.startsWith("file:") ||
      normalized.startsWith("content:") ||
      normalized.startsWith("android.resource:")
  }

  /**
   * Shows the failure text over everything except the progress panel, which is hidden;
   * terminalFailure keeps it there until a source change, user retry, release or successful
   * prepare clears the flag.
   */
  private fun showRecoveringFailure() {
    terminalFailure = true
    placeholder.text = "Медиа пока недоступно\nПовторяем автоматически"
    placeholder.textSize = 11f
    firstFramePoster.visibility = View.GONE
    placeholder.visibility = View.VISIBLE
    hideLoadingProgress()
    contentDescription = "GIF временно недоступен. Повторяем автоматически"
  }

  /**
   * No-op during failure so the failure text is not overwritten by the normal label.
   */
  private fun showPlaceholderLabel() {
    if (terminalFailure) return
    placeholder.text = "GIF"
    placeholder.textSize = 12f
    contentDescription = "GIF"
  }

  /**
   * During failure the placeholder always wins; otherwise the poster is shown only if enabled and
   * its bitmap is present and not recycled.
   */
  private fun showPosterOrPlaceholder() {
    if (terminalFailure) {
      firstFramePoster.visibility = View.GONE
      placeholder.visibility = View.VISIBLE
      return
    }
    val poster = firstFramePosterBitmap
    val canShowPoster = firstFramePosterEnabled && poster != null && !poster.isRecycled
    firstFramePoster.visibility = if (canShowPoster) View.VISIBLE else View.GONE
    placeholder.visibility = if (canShowPoster) View.GONE else View.VISIBLE
  }

  private fun suppressLoadingUiForPoster() {
    progressPanel.visibility = View.GONE
    if (!loadingUiSuppressionReported) {
      loadingUiSuppressionReported = true
      firstFramePosterEventListener?.invoke(
        this,
        ChatVideoGifFirstFramePosterEvent.LOADING_UI_SUPPRESSED
      )
    }
  }

  /**
   * With a poster the panel is never shown. Otherwise it appears only in ACTIVE mode without
   * failure; a null percent gives the indeterminate bar and loading text, and a value is clamped
   * to 0..100.
   */
  private fun showLoadingProgress(percent: Int? = null) {
    if (firstFramePosterEnabled) {
      suppressLoadingUiForPoster()
      return
    }
    if (playbackMode != ChatInlineGifPlaybackMode.ACTIVE || terminalFailure) {
      progressPanel.visibility = View.GONE
      return
    }
    val normalized = percent?.coerceIn(0, 100)
    progress.isIndeterminate = normalized == null
    normalized?.let(progress::setProgress)
    progressLabel.text = normalized?.let { "$it%" } ?: "Загрузка…"
    progressPanel.visibility = View.VISIBLE
  }

  /**
   * Example without a poster: 100 hides the panel, 0 shows it indeterminate, 37 shows 37% while
   * preparing or prepared.
   */
  private fun updateBufferingProgress(percent: Int) {
    lastBufferPercent = percent.coerceIn(0, 100)
    if (firstFramePosterEnabled) {
      suppressLoadingUiForPoster()
    } else if (lastBufferPercent >= 100) {
      hideLoadingProgress()
    } else if (preparing || prepared) {
      showLoadingProgress(lastBufferPercent.takeIf { it > 0 })
    }
  }

  private fun hideLoadingProgress() {
    progressPanel.visibility = View.GONE
  }

  /**
   * Attempt 1 maps to index 0 (350 ms); attempts past the table length, such as 9, reuse the last
   * entry (12000 ms). Attempt 0 or below is treated as attempt 1.
   */
  private fun retryDelayMs(attempt: Int): Long {
    val index = (attempt - 1).coerceAtLeast(0)
    return RETRY_DELAYS_MS.getOrElse(index) { RETRY_DELAYS_MS.last() }
  }

  private fun cancelRetry() {
    if (!retryScheduled) return
    handler.removeCallbacks(retryRunnable)
    retryScheduled = false
  }

  /**
   * Without a player there is nothing to free, so no release is posted.
   */
  private fun schedulePlayerRelease() {
    if (videoView == null || releaseScheduled) return
    releaseScheduled = true
    handler.postDelayed(releaseRunnable, PLAYER_RELEASE_GRACE_MS)
  }

  private fun cancelPlayerRelease() {
    if (!releaseScheduled) return
    handler.removeCallbacks(releaseRunnable)
    releaseScheduled = false
  }

  /**
   * Frees the player but keeps the mode, so a later setPlaybackMode call with the same mode
   * recreates it.
   */
  internal fun releasePlayerForResourceRebalance() {
    cancelRetry()
    releasePlayer()
  }

  /**
   * The generation is bumped before anything else so callbacks already in flight from the old view
   * fail ownsCurrentPlayer. Listeners are cleared before stopPlayback, and all per-player flags
   * are reset for the next player.
   */
  private fun releasePlayer() {
    cancelPlayerRelease()
    invalidatePlayerGeneration()
    val view = videoView
    videoView = null
    preparing = false
    prepared = false
    playbackFrameRendered = false
    playerHasRenderedFrame = false
    loadingUiSuppressionReported = false
    pendingPreparedVideoWidth = 0
    pendingPreparedVideoHeight = 0
    lastBufferPercent = -1
    if (view != null) {
      runCatching { view.setOnPreparedListener(null) }
      runCatching { view.setOnInfoListener(null) }
      runCatching { view.setOnErrorListener(null) }
      runCatching { view.stopPlayback() }
      removeView(view)
    }
    hideLoadingProgress()
    showPosterOrPlaceholder()
  }

  /**
   * The listener is read after release and invoked after super, so the manager sees a fully
   * released, detached view.
   */
  override fun onDetachedFromWindow() {
    release()
    val listener = playbackManagerDetachListener
    super.onDetachedFromWindow()
    listener?.invoke(this)
  }

  /**
   * With strict ownership off every identity is accepted; with it on the trimmed identities must
   * match.
   */
  private fun ownsSurface(ownerIdentity: String): Boolean =
    !strictSurfaceOwnershipEnabled || ownerIdentity.trim() == surfaceOwnerIdentity.trim()

  private fun reportSurfaceOwnership(event: ChatVideoGifSurfaceOwnershipEvent) {
    surfaceOwnershipEventListener?.invoke(this, event)
  }

  /**
   * Wraps from Long.MAX_VALUE to 1, so generations stay positive and never collide with the
   * MIN_VALUE stale marker.
   */
  private fun nextPlayerGeneration(): Long {
    playerGeneration = if (playerGeneration == Long.MAX_VALUE) 1L else playerGeneration + 1L
    return playerGeneration
  }

  private fun invalidatePlayerGeneration() {
    playerGeneration = if (playerGeneration == Long.MAX_VALUE) 1L else playerGeneration + 1L
  }

  // Callbacks from a replaced or released player are ignored; in strict mode each stale generation is reported once.
  private fun ownsCurrentPlayer(view: VideoView, generation: Long): Boolean {
    if (!strictSurfaceOwnershipEnabled) return videoView === view
    val owned = videoView === view && playerGeneration == generation
    if (!owned && generation != lastReportedStalePlayerGeneration) {
      lastReportedStalePlayerGeneration = generation
      reportSurfaceOwnership(ChatVideoGifSurfaceOwnershipEvent.STALE_PLAYER_CALLBACK_BLOCKED)
    }
    return owned
  }

  /**
   * Converts dp to pixels with the display density, truncating toward zero.
   */
  private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

  companion object {
    // Delays for attempts 1 through 8; longer runs reuse the last value.
    private val RETRY_DELAYS_MS = longArrayOf(350L, 700L, 1_200L, 2_000L, 3_500L, 5_500L, 8_000L, 12_000L)
    // How long an INACTIVE player stays resident before releaseRunnable frees it.
    const val PLAYER_RELEASE_GRACE_MS: Long = 650L
    const val FAILURE_MESSAGE_AFTER_ATTEMPTS: Int = 8
    internal const val VIDEO_SURFACE_REVEAL_HOLD_MS: Long = 48L
    internal const val SYNTHETIC_PLAYER_START_FAILURE_EXTRA: Int = 0

    // Height for the given width at the video's aspect ratio, rounded to nearest and clamped to
    // between a third and twice the width. Example: width 300 with 640x360 video gives (108000 +
    // 320) / 640 = 169, within 100..600. A 100x1000 video gives 3000, clamped to 600. Invalid
    // sizes return the fallback, at least 1.
    internal fun resolveAspectHeightPx(
      targetWidthPx: Int,
      fallbackHeightPx: Int,
      videoWidth: Int,
      videoHeight: Int
    ): Int {
      if (targetWidthPx <= 0 || videoWidth <= 0 || videoHeight <= 0) {
        return fallbackHeightPx.coerceAtLeast(1)
      }
      val exactHeight =
        (targetWidthPx.toLong() * videoHeight.toLong() + videoWidth / 2L) / videoWidth.toLong()
      val minHeight = (targetWidthPx / 3).coerceAtLeast(1)
      val maxHeight = (targetWidthPx * 2).coerceAtLeast(minHeight)
      return exactHeight.toInt().coerceIn(minHeight, maxHeight)
    }

    // Largest box with the source aspect ratio that fits the frame, found by cross-multiplying in
    // Long to avoid overflow. Example: frame 300x300 with source 640x360 is width-constrained,
    // giving (300, 169); source 360x640 is height-constrained, giving (169, 300).
    internal fun resolveContentBoundsPx(
      frameWidthPx: Int,
      frameHeightPx: Int,
      sourceWidthPx: Int,
      sourceHeightPx: Int
    ): Pair<Int, Int> {
      val frameWidth = frameWidthPx.coerceAtLeast(1)
      val frameHeight = frameHeightPx.coerceAtLeast(1)
      if (sourceWidthPx <= 0 || sourceHeightPx <= 0) return frameWidth to frameHeight

      val sourceWidth = sourceWidthPx.toLong()
      val sourceHeight = sourceHeightPx.toLong()
      val widthConstrained =
        frameWidth.toLong() * sourceHeight <= frameHeight.toLong() * sourceWidth
      return if (widthConstrained) {
        val contentHeight =
          (
            (frameWidth.toLong() * sourceHeight + sourceWidth / 2L) /
              sourceWidth
            ).toInt().coerceIn(1, frameHeight)
        frameWidth to contentHeight
      } else {
        val contentWidth =
          (
            (frameHeight.toLong() * sourceWidth + sourceHeight / 2L) /
              sourceHeight
            ).toInt().coerceIn(1, frameWidth)
        contentWidth to frameHeight
      }
    }
  }
}
