/*
 * Measures a vertical bubble whose width stays within maxBubbleWidthPx unless the parent fixes it
 * exactly. For AT_MOST and UNSPECIFIED widths, it first searches its descendants for the bottom
 * meta row and the reply preview. It measures each one alone within the capped limit, minus the
 * margins and paddings between that view and the bubble. It then raises minimumWidth to cover the
 * wider of the two. After the normal measure, it clamps the result between minimumWidth and the
 * limit, and measures again only if the clamp changed the width.
 */
package ru.ralmeno.app

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import kotlin.math.max
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * Vertical chat bubble capped at [maxBubbleWidthPx] whose minimum width also covers
 * the bottom meta row and the reply preview.
 */
internal class ChatMessageBubbleLayout(
    context: Context,
    private val maxBubbleWidthPx: Int,
    private val baseMinimumWidthPx: Int
) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        minimumWidth = baseMinimumWidthPx
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthLimit = MeasureSpec.getSize(widthMeasureSpec)
        // Example: AT_MOST 900 with a 700 cap gives 700, and UNSPECIFIED also gives 700. A
        // negative size is floored to 0.
        val contentLimit = when (widthMode) {
            MeasureSpec.AT_MOST,
            MeasureSpec.EXACTLY -> widthLimit.coerceAtMost(maxBubbleWidthPx)
            else -> maxBubbleWidthPx
        }.coerceAtLeast(0)

        if (widthMode == MeasureSpec.EXACTLY || contentLimit <= 0) {
            // With an exact width, or a limit of 0, the base minimum is used and capped by a
            // positive limit. For example, base 120 with EXACTLY 80 gives 80, and a limit of 0
            // keeps 120.
            minimumWidth = baseMinimumWidthPx.coerceAtMost(contentLimit.takeIf { it > 0 } ?: baseMinimumWidthPx)
        } else {
            // Reserve room for the bottom meta row and the reply preview before measuring all children.
            val metaRow = findBottomMetaRow(this)
            val reservedMetaWidth = if (metaRow != null) {
                val horizontalInsets = horizontalInsetsTo(metaRow)
                // Example: limit 700 and insets 44 measure the row with AT_MOST 656, and the
                // reserved width is its measured width plus 44, capped at 700.
                val availableWidth = (contentLimit - horizontalInsets).coerceAtLeast(0)
                metaRow.measure(
                    MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                )
                (metaRow.measuredWidth + horizontalInsets).coerceAtMost(contentLimit)
            } else {
                0
            }

            val replyPreview = findReplyPreview(this)
            val reservedReplyWidth = if (replyPreview != null) {
                val horizontalInsets = horizontalInsetsTo(replyPreview)
                val availableWidth = (contentLimit - horizontalInsets).coerceAtLeast(0)
                replyPreview.measure(
                    MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                )
                (replyPreview.measuredWidth + horizontalInsets).coerceAtMost(contentLimit)
            } else {
                0
            }

            // Example: base 120, meta 260 and reply 310 give 310, which is then capped at the
            // limit.
            minimumWidth = max(baseMinimumWidthPx, max(reservedMetaWidth, reservedReplyWidth))
                .coerceAtMost(contentLimit)
        }

        val childWidthSpec = when (widthMode) {
            // Unless the width is exact, children get at most the capped bubble width.
            MeasureSpec.UNSPECIFIED -> MeasureSpec.makeMeasureSpec(contentLimit, MeasureSpec.AT_MOST)
            // An exact parent width is passed through unchanged, so maxBubbleWidthPx does not cap
            // it.
            MeasureSpec.EXACTLY -> widthMeasureSpec
            else -> MeasureSpec.makeMeasureSpec(contentLimit, MeasureSpec.AT_MOST)
        }
        super.onMeasure(childWidthSpec, heightMeasureSpec)

        if (widthMode != MeasureSpec.EXACTLY) {
            // Clamp the measured width between the minimum width and the limit, then re-measure exactly.
            val contentWidth = measuredWidth
                .coerceAtLeast(minimumWidth)
                .coerceAtMost(contentLimit)
            // Example: a measured width of 200 with a minimum of 310 triggers a second pass at
            // exactly 310, and a width already inside the range is left as it is.
            if (contentWidth != measuredWidth) {
                super.onMeasure(
                    MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
                    heightMeasureSpec
                )
            }
        }
    }

    private fun findBottomMetaRow(root: View): View? {
        // The search is depth-first, includes the root itself, and returns the first view whose
        // String tag starts with the prefix.
        if ((root.tag as? String)?.startsWith(ChatMessageBottomMetaRowController.ROW_TAG_PREFIX) == true) {
            return root
        }
        val group = root as? ViewGroup ?: return null
        for (index in 0 until group.childCount) {
            findBottomMetaRow(group.getChildAt(index))?.let { return it }
        }
        return null
    }

    private fun findReplyPreview(root: View): View? {
        // Unlike the meta row, the reply preview is matched by an exact tag comparison.
        if (root.tag == "chat_reply_preview") return root
        val group = root as? ViewGroup ?: return null
        for (index in 0 until group.childCount) {
            findReplyPreview(group.getChildAt(index))?.let { return it }
        }
        return null
    }

    /**
     * Walks up from the descendant until it reaches this bubble, or a parent that is not a View.
     * At each step it adds the current view's side margins and its parent's side paddings, and the
     * last step includes the bubble's own padding. Example: preview margins 16 inside a container
     * with padding 8, inside a bubble with padding 20, gives 44.
     */
    private fun horizontalInsetsTo(descendant: View): Int {
        var insets = 0
        var current: View? = descendant
        while (current != null && current !== this) {
            val lp = current.layoutParams as? MarginLayoutParams
            insets += (lp?.leftMargin ?: 0) + (lp?.rightMargin ?: 0)
            val parentGroup = current.parent as? ViewGroup
            if (parentGroup != null) {
                insets += parentGroup.paddingLeft + parentGroup.paddingRight
            }
            current = current.parent as? View
        }
        return insets
    }
}
