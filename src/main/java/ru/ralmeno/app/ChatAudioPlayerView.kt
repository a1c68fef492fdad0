/*
 * Renders one message's audio row and keeps it in step with the shared ChatAudioPlayerController.
 * The play button hands the row's current track to controller.play. Every controller state change,
 * every attach and every confirmed-track swap is drawn by render. render counts the controller's
 * track as this row's only when both id and audioUrl match, and only then shows position and
 * duration. While this row plays and stays attached, a main-looper handler redraws it every 500
 * ms. Detaching removes the pending tick and the listener, so a row off screen neither polls nor
 * receives updates.
 */
package ru.ralmeno.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.util.Locale

/**
 * The audio row inside a message bubble: play button, title and progress of its track. Playback
 * goes through the shared controller, so starting another row's track stops this one.
 */
class ChatAudioPlayerView(
    context: Context,
    private val controller: ChatAudioPlayerController,
    private var track: ChatAudioTrack,
    private val isLight: Boolean,
) : LinearLayout(context) {
    private val play: TextView
    private val title: TextView
    private val meta: TextView
    private val progress: ProgressBar
    private val tickHandler = Handler(Looper.getMainLooper())

    /**
     * Reads a fresh state instead of a cached one, because the controller publishes only on
     * changes such as play, pause, seek or completion, not as the position advances. render posts
     * this runnable again, so the loop lasts only as long as the row keeps playing.
     */
    private val tickRunnable = object : Runnable {
        override fun run() {
            render(controller.state())
        }
    }

    /**
     * Kept in a field so the same instance is added on attach and removed on detach. A new lambda
     * each time would be a different object, and removeListener would not find it in the set.
     */
    private val listener = ChatAudioPlayerController.Listener { state -> render(state) }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(6), dp(6), dp(10), dp(6))
        background = GradientDrawable().apply {
            cornerRadius = dp(12).toFloat()
            setColor(if (isLight) Color.rgb(232, 242, 250) else Color.rgb(10, 26, 45))
            setStroke(1, if (isLight) Color.rgb(199, 218, 233) else Color.rgb(28, 46, 68))
        }
        play = TextView(context).apply {
            textSize = 16f
            typeface = Typeface.create("sans-serif-black", Typeface.BOLD)
            gravity = Gravity.CENTER
            includeFontPadding = false
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.rgb(65, 162, 245))
            }
            // Reads the track field at click time, so after bindConfirmedTrack the button plays
            // the confirmed track. The controller ignores uploading or URL-less tracks and turns a
            // second press on the same track into pause or resume.
            setOnClickListener { controller.play(track) }
        }
        addView(play, LayoutParams(dp(38), dp(38)).apply { rightMargin = dp(9) })

        val info = LinearLayout(context).apply { orientation = VERTICAL }
        title = TextView(context).apply {
            textSize = 12.5f
            typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
            setTextColor(if (isLight) Color.rgb(23, 32, 42) else Color.rgb(246, 249, 255))
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            includeFontPadding = false
        }
        progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
            // The bar uses a 0..1000 scale, and render maps position over duration onto it.
            max = 1000
            isIndeterminate = false
        }
        meta = TextView(context).apply {
            textSize = 10.5f
            setTextColor(if (isLight) Color.rgb(93, 107, 122) else Color.rgb(166, 185, 207))
            includeFontPadding = false
            maxLines = 1
        }
        info.addView(title, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        info.addView(progress, LayoutParams(LayoutParams.MATCH_PARENT, dp(6)).apply { topMargin = dp(5) })
        info.addView(meta, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(4) })
        addView(info, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        // This first render runs before attach, so isAttachedToWindow is false and no tick is
        // posted. onAttachedToWindow renders again and starts the polling if the track is playing.
        render(controller.state())
    }

    /**
     * Swaps the optimistic (uploading) track for the server-confirmed one without rebuilding the
     * row, so a row that is already on screen becomes playable in place.
     */
    fun bindConfirmedTrack(confirmed: ChatAudioTrack) {
        track = confirmed
        render(controller.state())
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        controller.addListener(listener)
        render(controller.state())
    }

    override fun onDetachedFromWindow() {
        tickHandler.removeCallbacks(tickRunnable)
        controller.removeListener(listener)
        super.onDetachedFromWindow()
    }

    private fun render(state: ChatAudioPlayerController.State) {
        title.text = track.title.ifBlank { "Аудиофайл" }
        // Uses the same identity test as controller.play, id plus audioUrl. A row whose track has
        // the same id but a different URL is not shown as playing.
        val mine = state.track?.let { it.id == track.id && it.audioUrl == track.audioUrl } == true
        val playing = mine && state.isPlaying
        play.isEnabled = !track.isUploading
        play.alpha = if (track.isUploading) 0.5f else 1f
        play.text = if (playing) "Ⅱ" else "▶"
        play.contentDescription = if (playing) "Пауза" else "Воспроизвести"
        val duration = if (mine) state.durationMs.coerceAtLeast(0L) else 0L
        val position = if (mine) state.positionMs.coerceAtLeast(0L) else 0L
        // Example: a position of 45000 ms and a duration of 180000 ms give 45000*1000/180000 =
        // 250, a quarter of the bar. A duration of 0, before the player is prepared or for another
        // row's track, yields 0 instead of dividing by zero.
        progress.progress = if (duration > 0L) ((position * 1000L) / duration).toInt().coerceIn(0, 1000) else 0
        meta.text = when {
            track.isUploading -> "Загрузка…"
            mine && duration > 0L -> "${formatMs(position)} / ${formatMs(duration)}"
            else -> track.artist.ifBlank { "MP3" }
        }
        // Only the row whose track is playing keeps polling the position.
        tickHandler.removeCallbacks(tickRunnable)
        if (playing && isAttachedToWindow) tickHandler.postDelayed(tickRunnable, 500L)
    }

    private fun formatMs(ms: Long): String {
        val sec = (ms / 1000L).coerceAtLeast(0L)
        // Example: 125400 ms truncates to 125 s and shows "2:05". Minutes are not capped, so one
        // hour shows as "60:00".
        return String.format(Locale.US, "%d:%02d", sec / 60L, sec % 60L)
    }

    /**
     * Truncates to whole pixels, but never below 1, so a small value on a low-density screen still
     * gives a visible padding or stroke.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt().coerceAtLeast(1)
}
