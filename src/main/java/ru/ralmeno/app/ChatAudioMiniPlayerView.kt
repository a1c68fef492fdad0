/*
 * A compact horizontal player bar that mirrors a ChatAudioPlayerController: cover art over a note
 * placeholder, title, artist and time text, a seek bar, a play button and a close button. State
 * arrives two ways: the controller listener pushes changes while the view is attached, and a 500
 * ms main-thread tick polls controller.state() during playback so the time and progress keep
 * moving. Both paths run through renderState, which records lastState, fades the bar in or out,
 * reloads the cover only on a track change and reschedules the tick. Seeking reads lastState's
 * duration to turn the 0..1000 bar value into milliseconds.
 */
package ru.ralmeno.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

/**
 * The scope is used only to hand to ImageLoader for cover loading; every callback here expects the
 * main thread.
 */
class ChatAudioMiniPlayerView(
    context: Context,
    private val controller: ChatAudioPlayerController,
    private val scope: CoroutineScope
) : LinearLayout(context) {

    private val cover: ImageView
    private val placeholder: TextView
    private val title: TextView
    private val meta: TextView
    private val play: TextView
    private val progress: SeekBar
    private val close: TextView

    private val tickHandler = Handler(Looper.getMainLooper())
    /**
     * Id of the track whose title and cover are on screen; renderState compares against it so the
     * cover is reloaded only when the track changes, not on every tick.
     */
    private var currentTrackId: String = ""
    /**
     * True from the start to the end of a drag; while set, renderState leaves the bar's progress
     * alone so the thumb does not jump back under the finger.
     */
    private var userSeeking = false
    /**
     * Last state rendered; the seek handler reads its duration, so a seek made before any render
     * computes with a zero duration and is ignored.
     */
    private var lastState: ChatAudioPlayerController.State = ChatAudioPlayerController.State()

    /**
     * Re-posts itself every 500 ms only while attached and playing, so it stops by itself once
     * playback pauses, the track clears or the view detaches.
     */
    private val tickRunnable = object : Runnable {
        override fun run() {
            val state = controller.state()
            renderState(state)
            if (isAttachedToWindow && state.track != null && state.isPlaying) tickHandler.postDelayed(this, 500)
        }
    }

    private val listener = ChatAudioPlayerController.Listener { state -> renderState(state) }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Starts hidden and transparent; showSelf fades it in when the first track appears.
        visibility = GONE
        alpha = 0f
        setPadding(dp(8), dp(8), dp(8), dp(8))
        background = rounded(Color.rgb(9, 18, 30), dp(13), Color.rgb(28, 46, 68), 1)
        isClickable = true
        isFocusable = true

        val coverFrame = FrameLayout(context).apply {
            background = rounded(Color.rgb(10, 26, 45), dp(7), Color.argb(38, 255, 255, 255), 1)
        }
        cover = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        placeholder = TextView(context).apply {
            text = "♪"
            textSize = 16f
            typeface = Typeface.create("sans-serif-black", Typeface.BOLD)
            gravity = Gravity.CENTER
            setTextColor(Color.rgb(125, 194, 255))
            includeFontPadding = false
        }
        coverFrame.addView(cover, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        coverFrame.addView(placeholder, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        addView(coverFrame, LayoutParams(dp(46), dp(46)).apply { rightMargin = dp(9) })

        val info = LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER_VERTICAL
        }
        title = TextView(context).apply {
            textSize = 13f
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            setTextColor(Color.rgb(246, 249, 255))
            includeFontPadding = false
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        meta = TextView(context).apply {
            textSize = 10.8f
            setTextColor(Color.rgb(166, 185, 207))
            includeFontPadding = false
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        progress = SeekBar(context).apply {
            max = 1000
            splitTrack = false
            thumb = rounded(Color.rgb(72, 169, 255), dp(3), 0, 0).apply { setSize(dp(6), dp(6)) }
            progressDrawable = progressDrawable()
            setPadding(0, 0, 0, 0)
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, value: Int, fromUser: Boolean) = Unit
                override fun onStartTrackingTouch(seekBar: SeekBar?) { userSeeking = true }
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    // Example: duration 180000 ms and bar progress 250 give 180000 * 250 / 1000 =
                    // 45000 ms. With no known duration the drag is dropped, but userSeeking is
                    // still cleared.
                    val duration = lastState.durationMs.takeIf { it > 0L } ?: 0L
                    val target = duration * (seekBar?.progress ?: 0) / 1000L
                    userSeeking = false
                    if (duration > 0L) controller.seekTo(target)
                }
            })
            // Asks the parent not to intercept while the finger is down or moving, so a scrolling
            // container does not steal a horizontal drag; returning false lets the SeekBar still
            // handle the event itself.
            setOnTouchListener { view, event ->
                view.parent?.requestDisallowInterceptTouchEvent(event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE)
                if (event.action == MotionEvent.ACTION_UP) view.performClick()
                false
            }
        }
        info.addView(title, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        info.addView(meta, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })
        info.addView(progress, LayoutParams(LayoutParams.MATCH_PARENT, dp(14)).apply { topMargin = dp(4) })
        addView(info, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = dp(8) })

        play = TextView(context).apply {
            text = "▶"
            textSize = 18f
            typeface = Typeface.create("sans-serif-black", Typeface.BOLD)
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            includeFontPadding = false
            background = rounded(Color.rgb(65, 162, 245), dp(20), 0, 0)
            setOnClickListener {
                // Reads the track fresh from the controller rather than from lastState; does
                // nothing when no track is loaded.
                val track = controller.state().track
                if (track != null) controller.play(track)
            }
        }
        addView(play, LayoutParams(dp(40), dp(40)).apply { rightMargin = dp(8) })

        close = TextView(context).apply {
            text = "×"
            textSize = 24f
            gravity = Gravity.CENTER
            setTextColor(Color.rgb(184, 200, 220))
            includeFontPadding = false
            setOnClickListener { controller.stop() }
        }
        addView(close, LayoutParams(dp(30), dp(40)))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        controller.addListener(listener)
        // Changes made while detached were not heard, so the current state is drawn at once on
        // attach.
        renderState(controller.state())
    }

    override fun onDetachedFromWindow() {
        // Pending ticks are removed before unregistering so no render runs after detach.
        tickHandler.removeCallbacks(tickRunnable)
        controller.removeListener(listener)
        super.onDetachedFromWindow()
    }

    private fun renderState(state: ChatAudioPlayerController.State) {
        lastState = state
        val track = state.track
        if (track == null) {
            hideSelf()
            return
        }
        showSelf()
        // Before a new cover loads, the old image is cleared and the placeholder shown, so a
        // failed or blank cover URL leaves the note visible.
        if (currentTrackId != track.id) {
            currentTrackId = track.id
            title.text = track.title.ifBlank { "Трек RADIO GRIND" }
            placeholder.visibility = VISIBLE
            cover.setImageDrawable(null)
            if (track.coverUrl.isNotBlank()) {
                // The placeholder stays until the loader's completion callback runs.
                ImageLoader.loadRounded(context, scope, track.coverUrl, cover, dp(7), 56) {
                    placeholder.visibility = GONE
                }
            }
        }
        play.text = if (state.isPlaying) "Ⅱ" else "▶"
        // Negative values are clamped to zero; a zero duration shows "--:--" and an empty bar.
        val duration = state.durationMs.coerceAtLeast(0L)
        val pos = state.positionMs.coerceAtLeast(0L)
        meta.text = "${track.artist.ifBlank { "MP3" }} · ${formatMs(pos)} / ${if (duration > 0L) formatMs(duration) else "--:--"}"
        // Multiplying before dividing keeps precision: 45000 ms of 180000 ms gives 45000000 /
        // 180000 = 250 of 1000.
        if (!userSeeking) progress.progress = if (duration > 0L) ((pos * 1000L) / duration).toInt().coerceIn(0, 1000) else 0

        // Clearing first keeps at most one tick queued, whether this render came from the listener
        // or from the tick itself.
        tickHandler.removeCallbacks(tickRunnable)
        if (state.isPlaying && isAttachedToWindow) tickHandler.postDelayed(tickRunnable, 500)
    }

    private fun showSelf() {
        // Already shown means no animation restarts on each tick; the animation also undoes the
        // offset that hideSelf applies.
        if (visibility == VISIBLE) return
        visibility = VISIBLE
        animate().alpha(1f).translationY(0f).setDuration(180).start()
    }

    private fun hideSelf() {
        if (visibility == GONE) return
        // Visibility stays VISIBLE until the fade ends, then becomes GONE so the bar stops taking
        // layout space.
        animate().alpha(0f).translationY(dp(4).toFloat()).setDuration(150).withEndAction {
            visibility = GONE
        }.start()
    }

    private fun formatMs(ms: Long): String {
        // Example: 125000 ms gives 125 s, shown as "2:05"; Locale.US keeps ASCII digits whatever
        // the device locale.
        val sec = (ms / 1000L).coerceAtLeast(0L)
        return String.format(Locale.US, "%d:%02d", sec / 60L, sec % 60L)
    }

    /**
     * Converts dp to pixels by truncating, but never below 1 pixel: 4 dp at density 2.75 gives 11.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt().coerceAtLeast(1)

    /**
     * The stroke width is given in dp and converted here; a width of 0 draws no stroke.
     */
    private fun rounded(color: Int, radius: Int, strokeColor: Int, strokeWidth: Int): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(color)
        cornerRadius = radius.toFloat()
        if (strokeWidth > 0) setStroke(dp(strokeWidth), strokeColor)
    }


    /**
     * Builds the bar as a background plus two layers clipped from the start edge, which the
     * SeekBar finds by their android.R.id ids and scales by progress level.
     */
    private fun progressDrawable(): LayerDrawable {
        val track = rounded(Color.argb(62, 118, 154, 190), dp(2), 0, 0).apply { setSize(1, dp(4)) }
        val secondary = rounded(Color.argb(34, 155, 196, 235), dp(2), 0, 0).apply { setSize(1, dp(4)) }
        val primary = rounded(Color.rgb(72, 169, 255), dp(2), 0, 0).apply { setSize(1, dp(4)) }
        val layers = LayerDrawable(arrayOf(track, ClipDrawable(secondary, Gravity.START, ClipDrawable.HORIZONTAL), ClipDrawable(primary, Gravity.START, ClipDrawable.HORIZONTAL)))
        layers.setId(0, android.R.id.background)
        layers.setId(1, android.R.id.secondaryProgress)
        layers.setId(2, android.R.id.progress)
        // Insetting 5 dp above and below inside the 14 dp tall bar leaves a 4 dp strip centred
        // vertically.
        layers.setLayerInset(0, 0, dp(5), 0, dp(5))
        layers.setLayerInset(1, 0, dp(5), 0, dp(5))
        layers.setLayerInset(2, 0, dp(5), 0, dp(5))
        return layers
    }

}
