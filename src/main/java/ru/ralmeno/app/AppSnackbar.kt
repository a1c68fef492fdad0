/*
 * Shows one short message bar at the bottom of a FrameLayout and hides it after a delay. A single
 * TextView is held weakly and reused while it stays attached to the same root; otherwise a new one
 * is built, added and given inset-aware margins. show schedules hide on a main-looper Handler and
 * cancels any earlier pending hide, so only the latest message's timer runs. clear cancels the
 * timer, detaches the view and forgets it, so the next show builds a fresh view.
 */
package ru.ralmeno.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.lang.ref.WeakReference

object AppSnackbar {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The weak reference does not keep the view alive once nothing else holds it; a collected view
     * is simply rebuilt on the next show.
     */
    private var currentView: WeakReference<TextView>? = null
    private var hideRunnable: Runnable? = null

    fun show(root: FrameLayout, message: String, durationMs: Long = 2_100L) {
        if (message.isBlank()) return

        // Dropping the pending hide gives the new message its full duration.
        hideRunnable?.let { handler.removeCallbacks(it) }
        val context = root.context
        // A view attached to a different root is not reused; a new one is built for this root.
        var view = currentView?.get()?.takeIf { it.parent === root }
        if (view == null) {
            view = buildView(context)
            currentView = WeakReference(view)
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM
            ).apply {
                leftMargin = context.dp(16)
                rightMargin = context.dp(16)
                bottomMargin = context.dp(88)
            }
            root.addView(view, params)
            applyInsets(root, view)
        }

        view.text = message
        view.visibility = View.VISIBLE
        view.animate().cancel()
        // The bar restarts 18dp lower and fully transparent, so every show replays the slide-in
        // even if it was visible or fading.
        view.translationY = context.dp(18).toFloat()
        view.alpha = 0f
        view.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(180)
            .start()

        hideRunnable = Runnable { hide() }.also {
            handler.postDelayed(it, durationMs)
        }
    }

    fun clear() {
        hideRunnable?.let { handler.removeCallbacks(it) }
        hideRunnable = null
        // The view is removed from whatever parent it has, not necessarily the last root passed to
        // show.
        currentView?.get()?.let { view ->
            view.animate().cancel()
            (view.parent as? ViewGroup)?.removeView(view)
        }
        currentView = null
    }

    fun hide() {
        // Does nothing if no view was shown or it has been collected.
        val view = currentView?.get() ?: return
        view.animate().cancel()
        view.animate()
            .alpha(0f)
            .translationY(view.context.dp(14).toFloat())
            .setDuration(160)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    view.visibility = View.GONE
                    // The listener is removed after use so later animations on this view, such as
                    // the next show, don't set it to GONE.
                    view.animate().setListener(null)
                }
            })
            .start()
    }

    private fun buildView(context: Context): TextView {
        return TextView(context).apply {
            textSize = 13.2f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.rgb(239, 241, 245))
            gravity = Gravity.CENTER_VERTICAL
            includeFontPadding = false
            minHeight = context.dp(44)
            setPadding(context.dp(16), context.dp(12), context.dp(16), context.dp(12))
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(
                    Color.rgb(20, 23, 30),
                    Color.rgb(30, 28, 25)
                )
            ).apply {
                cornerRadius = context.dp(18).toFloat()
                setStroke(1, Color.argb(42, 255, 255, 255))
            }
            // The bar is built invisible; show makes it visible and fades it in.
            alpha = 0f
            visibility = View.GONE
            elevation = context.dp(16).toFloat()
        }
    }

    private fun applyInsets(root: FrameLayout, view: TextView) {
        // Margins are rebuilt from the 16/16/88dp bases each time, so repeated insets never add
        // up; e.g. density 2 with a 48px bottom bar gives a 176+48=224px bottom margin.
        ViewCompat.setOnApplyWindowInsetsListener(view) { target, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.navigationBars() or
                    WindowInsetsCompat.Type.displayCutout()
            )
            val params = target.layoutParams as? FrameLayout.LayoutParams
            if (params != null) {
                params.leftMargin = root.context.dp(16) + bars.left
                params.rightMargin = root.context.dp(16) + bars.right
                params.bottomMargin = root.context.dp(88) + bars.bottom
                target.layoutParams = params
            }
            insets
        }
        ViewCompat.requestApplyInsets(view)
    }

    private fun Context.dp(value: Int): Int {
        // The result is truncated: 16dp at density 2.75 gives 44px.
        return (value * resources.displayMetrics.density).toInt()
    }
}
