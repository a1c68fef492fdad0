/*
 * Builds the quoted-reply strip shown inside a chat message and, on request, scrolls the chat to
 * the quoted message and briefly highlights it. renderPreview returns a horizontal layout with a
 * colored bar and an author/text column, and a tap passes the reply id to the caller's callback.
 * scrollToMessage finds the target row by its Long tag in the ScrollView's first child, centers it
 * after layout and draws a rounded overlay on the row's parent. The five highlight fields let
 * clear cancel the pending restore, remove the overlay and reset the row, and highlightReplyTarget
 * calls clear first, so at most one highlight is tracked at a time.
 */
package ru.ralmeno.app

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.max
import kotlin.math.min

internal class ChatReplyUiController {
    /**
     * authorColor paints both the side bar and the author name; the two highlight colors fill and
     * outline the overlay drawn by highlightReplyTarget.
     */
    data class Palette(
        val authorColor: Int,
        val textColor: Int,
        val previewBackgroundColor: Int,
        val previewBorderColor: Int,
        val highlightColor: Int,
        val highlightBorderColor: Int
    )

    /**
     * State of the one active highlight, set together in highlightReplyTarget and reset together
     * in clear; the original background is captured so clear can write it back onto the row.
     */
    private var highlightRow: View? = null
    private var highlightOriginalBackground: Drawable? = null
    private var highlightOverlayParent: ViewGroup? = null
    private var highlightOverlayDrawable: Drawable? = null
    private var highlightRestoreRunnable: Runnable? = null

    fun renderPreview(
        context: Context,
        message: ChatNativeApiClient.Message,
        palette: Palette,
        onOpenReply: (Long) -> Unit
    ): LinearLayout {
        val preview = LinearLayout(context).apply {
            tag = REPLY_PREVIEW_TAG
            orientation = LinearLayout.HORIZONTAL
            minimumWidth = dp(context, 140)
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // Corner radii come as x,y pairs for top-left, top-right, bottom-right and
                // bottom-left, so the left edge stays square against the bar and only the right
                // corners round by 8dp.
                cornerRadii = floatArrayOf(
                    0f,
                    0f,
                    dp(context, 8).toFloat(),
                    dp(context, 8).toFloat(),
                    dp(context, 8).toFloat(),
                    dp(context, 8).toFloat(),
                    0f,
                    0f
                )
                setColor(palette.previewBackgroundColor)
            }
            // Only a positive reply id makes the strip clickable; with 0 or less it is drawn but
            // ignores taps.
            if (message.replyToMessageId > 0L) {
                isClickable = true
                isFocusable = true
                setOnClickListener { onOpenReply(message.replyToMessageId) }
            }
        }
        // A 3dp-wide bar with MATCH_PARENT height, so it stretches to the height of the text
        // column beside it.
        preview.addView(
            View(context).apply {
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(palette.authorColor)
                }
            },
            LinearLayout.LayoutParams(dp(context, 3), LinearLayout.LayoutParams.MATCH_PARENT)
        )
        // Weight 1 gives the text column the width left after the bar, within the 140dp minimum
        // set on the strip.
        preview.addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(context, 9), dp(context, 5), dp(context, 10), dp(context, 5))
                addView(
                    TextView(context).apply {
                        text = message.replyAuthor
                        textSize = 11.2f
                        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                        setTextColor(palette.authorColor)
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                        includeFontPadding = false
                    },
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                )
                addView(
                    TextView(context).apply {
                        text = message.replyText
                        textSize = 12.0f
                        setTextColor(palette.textColor)
                        maxLines = 2
                        ellipsize = TextUtils.TruncateAt.END
                        includeFontPadding = false
                    },
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { topMargin = dp(context, 2) }
                )
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        )
        return preview
    }

    fun scrollToMessage(
        scroll: ScrollView,
        messageId: Long,
        mainHandler: Handler,
        palette: Palette,
        viewportController: ChatAsyncMediaViewportStabilityController? = null,
        onMessageNotLoaded: () -> Unit
    ) {
        // Non-positive ids return at once, without calling onMessageNotLoaded.
        if (messageId <= 0L) return
        // If the ScrollView's first child is not a LinearLayout the method also returns silently,
        // without the callback.
        val messagesList = scroll.getChildAt(0) as? LinearLayout ?: return
        // Message rows carry their message id as the view tag.
        for (index in 0 until messagesList.childCount) {
            val row = messagesList.getChildAt(index)
            // Children whose tag is not a Long are skipped.
            val rowMessageId = row.tag as? Long ?: continue
            if (rowMessageId != messageId) continue
            centerMessageInViewport(scroll, row, viewportController)
            highlightReplyTarget(row, mainHandler, palette)
            return
        }
        // Reached only when no loaded row carries the requested id.
        onMessageNotLoaded()
    }

    fun clear(mainHandler: Handler) {
        // The pending restore is cancelled first so it cannot run after this reset; each step is
        // null-guarded, so calling this with nothing highlighted changes nothing.
        highlightRestoreRunnable?.let { mainHandler.removeCallbacks(it) }
        highlightOverlayParent?.let { parent ->
            highlightOverlayDrawable?.let { parent.overlay.remove(it) }
        }
        highlightRow?.background = highlightOriginalBackground
        highlightRow = null
        highlightOriginalBackground = null
        highlightOverlayParent = null
        highlightOverlayDrawable = null
        highlightRestoreRunnable = null
    }

    private fun centerMessageInViewport(
        scroll: ScrollView,
        row: View,
        viewportController: ChatAsyncMediaViewportStabilityController?
    ) {
        // The token is taken now, before the posted block runs, and checked inside it; if
        // canApplyDeferredCorrection returns false the scroll is dropped.
        val token = viewportController?.captureDeferredCorrectionToken(scroll)
        row.post {
            // Row top minus half the leftover viewport height centers the row, e.g. top 2000,
            // viewport 1000, row 200 gives 1600; rows near the top give a negative value, clamped
            // to 0 below.
            val targetY = row.top - ((scroll.height - row.height) / 2)
            if (viewportController == null) {
                scroll.smoothScrollTo(0, max(0, targetY))
                return@post
            }
            if (!viewportController.canApplyDeferredCorrection(token)) return@post

            // With a controller present, the scroll is wrapped in its begin and finish calls.
            viewportController.beginProgrammaticScroll()
            scroll.smoothScrollTo(0, max(0, targetY))
            viewportController.finishProgrammaticScroll()
        }
    }

    private fun highlightReplyTarget(row: View, mainHandler: Handler, palette: Palette) {
        // Clearing first removes any earlier overlay and cancels its pending restore before the
        // new one is stored.
        clear(mainHandler)
        val parent = row.parent as? ViewGroup ?: return
        val context = row.context
        val drawable = roundedDrawable(
            palette.highlightColor,
            dp(context, 14),
            palette.highlightBorderColor
        )
        // Bounds are in parent coordinates: full parent width, 5dp past the row's top and bottom,
        // clamped to the parent, e.g. at density 2 a row at top 4 starts the overlay at 0, not -6.
        drawable.setBounds(
            0,
            max(0, row.top - dp(context, 5)),
            parent.width,
            min(parent.height, row.bottom + dp(context, 5))
        )
        highlightRow = row
        highlightOriginalBackground = row.background
        highlightOverlayParent = parent
        highlightOverlayDrawable = drawable
        // The overlay draws over the parent's children without changing layout or the row's own
        // background.
        parent.overlay.add(drawable)
        highlightRestoreRunnable = Runnable {
            // The identity check makes the delayed restore act only while this same row is still
            // the highlighted one.
            if (highlightRow === row) {
                clear(mainHandler)
            }
        }
        // The highlight stays for 1450 ms before this runnable clears it.
        mainHandler.postDelayed(highlightRestoreRunnable!!, 1_450L)
    }

    private fun roundedDrawable(
        color: Int,
        radius: Int,
        strokeColor: Int
    ): GradientDrawable {
        return GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius.toFloat()
            // Stroke width is 1 raw pixel, not converted through dp.
            setStroke(1, strokeColor)
        }
    }

    private fun dp(context: Context, value: Int): Int {
        // The result is truncated, e.g. 5dp at density 2.75 is 13.75 and becomes 13 pixels.
        return (value * context.resources.displayMetrics.density).toInt()
    }

    companion object {
        /**
         * Set as the view tag on each strip returned by renderPreview.
         */
        const val REPLY_PREVIEW_TAG = "chat_reply_preview"
    }
}
