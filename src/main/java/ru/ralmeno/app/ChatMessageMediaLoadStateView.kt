/*
 * Overlay for a chat media slot that shows a label, a spinner, a tap-to-retry notice or nothing
 * while the media loads. A caller binds a label and a retry callback, then reports showLoading,
 * showFailure and showSuccess. Each call sets the state, and render applies the matching
 * visibility, text, size and clickability. Failures are counted until success or a rebind: the
 * first seven keep the loading look, and the eighth switches to the retry notice. A tap on the
 * notice shows loading and runs the callback.
 */
package ru.ralmeno.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

internal class ChatMessageMediaLoadStateView(context: Context) : FrameLayout(context) {

    private enum class State {
        IDLE,
        LOADING,
        WAITING_RETRY,
        HIDDEN,
    }

    private val label = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(Color.rgb(126, 159, 194))
        includeFontPadding = false
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
    }

    private val progress = ProgressBar(context).apply {
        isIndeterminate = true
        visibility = GONE
    }

    private var state: State = State.IDLE
    private var retryAction: (() -> Unit)? = null
    private var mediaLabel: String = "MEDIA"
    private var animatedLoadingAllowed: Boolean = true
    /**
     * Only bind and showSuccess reset this to zero; showIdle and the tap retry do not. Once the
     * threshold is reached, the very next failure brings the notice back.
     */
    private var consecutiveFailures = 0

    init {
        background = null
        isFocusable = false
        isClickable = false
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(progress, LayoutParams(dp(28), dp(28), Gravity.CENTER))
        // Clicks are ignored outside WAITING_RETRY, and render sets isClickable true only in that
        // state.
        setOnClickListener {
            if (state != State.WAITING_RETRY) return@setOnClickListener
            val action = retryAction ?: return@setOnClickListener
            showLoading()
            action.invoke()
        }
        render()
    }

    fun bind(
        mediaLabel: String,
        animatedLoadingAllowed: Boolean = true,
        onRetry: () -> Unit,
    ) {
        // A blank label falls back to MEDIA, so IDLE never renders empty text.
        this.mediaLabel = mediaLabel.trim().ifBlank { "MEDIA" }
        this.animatedLoadingAllowed = animatedLoadingAllowed
        retryAction = onRetry
        consecutiveFailures = 0
        showIdle()
    }

    fun showIdle() {
        state = State.IDLE
        render()
    }

    fun showLoading() {
        state = State.LOADING
        render()
    }

    fun showFailure() {
        consecutiveFailures = (consecutiveFailures + 1).coerceAtMost(Int.MAX_VALUE)
        state = if (consecutiveFailures >= AUTO_RETRY_NOTICE_ATTEMPT) {
            State.WAITING_RETRY
        } else {
            State.LOADING
        }
        render()
    }

    fun showSuccess() {
        consecutiveFailures = 0
        state = State.HIDDEN
        render()
    }

    private fun render() {
        when (state) {
            State.IDLE -> {
                visibility = VISIBLE
                isClickable = false
                isFocusable = false
                label.visibility = VISIBLE
                label.text = mediaLabel
                // Labels of up to two characters get 24sp, and longer ones get 12sp.
                label.textSize = if (mediaLabel.length <= 2) 24f else 12f
                progress.visibility = GONE
                contentDescription = mediaLabel
            }
            State.LOADING -> {
                visibility = VISIBLE
                isClickable = false
                isFocusable = false
                // When animation is not allowed, the label stands in for the spinner, at 18sp for
                // labels of up to three characters.
                label.visibility = if (animatedLoadingAllowed) GONE else VISIBLE
                label.text = mediaLabel
                label.textSize = if (mediaLabel.length <= 3) 18f else 12f
                progress.visibility = if (animatedLoadingAllowed) VISIBLE else GONE
                contentDescription = "Загрузка медиа"
            }
            State.WAITING_RETRY -> {
                visibility = VISIBLE
                isClickable = true
                isFocusable = true
                label.visibility = VISIBLE
                label.text = "Медиа пока недоступно\nПовторяем автоматически"
                label.textSize = 11f
                progress.visibility = GONE
                contentDescription = "Медиа пока недоступно. Повторная загрузка выполняется автоматически"
            }
            // HIDDEN collapses the whole view with GONE and leaves the label text and content
            // description as they were.
            State.HIDDEN -> {
                visibility = GONE
                isClickable = false
                isFocusable = false
                progress.visibility = GONE
                label.visibility = GONE
            }
        }
    }

    /**
     * Converts dp to pixels, truncating and never going below 1. For example, 28 at density 2.75
     * gives 77.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt().coerceAtLeast(1)

    private companion object {
        /** Число неудач подряд, после которого показывается уведомление с возможностью повтора. */
        @Deprecated("Порог уведомления о повторной загрузке")
        const val AUTO_RETRY_NOTICE_ATTEMPT = 8
    }
}
