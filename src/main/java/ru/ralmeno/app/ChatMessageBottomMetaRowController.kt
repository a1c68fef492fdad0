/*
 * Builds the row at the bottom of a message, with the reaction host on the left and the foot on
 * the right. Between them sit a fixed gap and a weighted spacer. The row is tagged with a prefix
 * plus the message id, which ChatMessageBubbleLayout uses to find it. On each measure, the row
 * decides whether reactions are present and measures both parts against the incoming width. It
 * then sizes itself to the foot alone, or to reactions plus gap plus foot, and lays out its
 * children at that exact width.
 */
package ru.ralmeno.app

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import kotlin.ranges.coerceAtLeast

internal object ChatMessageBottomMetaRowController {
    /**
     * The message id is added after this prefix, so finding a row depends on prefix matching, not
     * on equality.
     */
    const val ROW_TAG_PREFIX = "message_bottom_meta:"
    const val REACTION_SLOT_TAG = "message_bottom_meta_reactions"
    const val FOOT_TAG = "message_bottom_meta_foot"
    const val GAP_TAG = "message_bottom_meta_gap"

    const val REACTION_ROW_HEIGHT_DP = 32
    const val REACTION_TO_FOOT_GAP_DP = 6
    private const val FOOT_BOTTOM_INSET_DP = 1

    fun row(
        context: Context,
        messageId: Long,
        reactionHost: LinearLayout,
        foot: LinearLayout
    ): LinearLayout {
        // An existing tag on the reaction host is kept, and the slot tag is set only when the host
        // has none.
        reactionHost.tag = reactionHost.tag ?: REACTION_SLOT_TAG
        foot.tag = FOOT_TAG
        val gap = View(context).apply { tag = GAP_TAG }
        val maxReactionsWidthSpacer = View(context)
        return object : LinearLayout(context) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // A visible host with no children counts as having no reactions, so the gap is
                // hidden and the minimum height drops to 0.
                val hasReactions = reactionHost.visibility == View.VISIBLE && reactionHost.childCount > 0
                gap.visibility = if (hasReactions) View.VISIBLE else View.GONE
                minimumHeight = if (hasReactions) context.dpInt(REACTION_ROW_HEIGHT_DP) else 0

                val widthLimit = MeasureSpec.getSize(widthMeasureSpec)
                val widthMode = MeasureSpec.getMode(widthMeasureSpec)
                // The reaction host and the foot are each offered the full width on their own;
                // neither budget is reduced by the other's width.
                val budgetSpec = if (widthMode == MeasureSpec.UNSPECIFIED) {
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                } else {
                    MeasureSpec.makeMeasureSpec(widthLimit, MeasureSpec.AT_MOST)
                }
                reactionHost.measure(budgetSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
                foot.measure(budgetSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))

                val requiredWidth = paddingLeft + paddingRight +
                    requiredRowWidth(
                        reactionWidthPx = if (hasReactions) reactionHost.measuredWidthWithMargins() else 0,
                        footWidthPx = foot.measuredWidthWithMargins(),
                        hasReactions = hasReactions,
                        gapPx = if (hasReactions) context.dpInt(REACTION_TO_FOOT_GAP_DP) else 0
                    )
                // Example: reactions 120 px, gap 18 px, foot 60 px and no padding give 198. Under
                // AT_MOST 150 the row resolves to 150, and under EXACTLY 300 it resolves to 300.
                val resolvedWidth = resolveSize(requiredWidth.coerceAtLeast(minimumWidth), widthMeasureSpec)
                // Measuring the children at the exact resolved width lets the weighted spacer take
                // any leftover space.
                super.onMeasure(MeasureSpec.makeMeasureSpec(resolvedWidth, MeasureSpec.EXACTLY), heightMeasureSpec)
            }

            private fun View.measuredWidthWithMargins(): Int {
                val lp = layoutParams as? MarginLayoutParams
                return measuredWidth + (lp?.leftMargin ?: 0) + (lp?.rightMargin ?: 0)
            }
        }.apply {
            this.tag = "$ROW_TAG_PREFIX$messageId"
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM
            isBaselineAligned = false
            addView(
                reactionHost,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.BOTTOM
                }
            )
            addView(
                gap,
                LinearLayout.LayoutParams(context.dpInt(REACTION_TO_FOOT_GAP_DP), 1).apply {
                    gravity = Gravity.BOTTOM
                }
            )
            // A zero width with weight 1 takes all the remaining width, which pushes the foot to
            // the right edge.
            addView(maxReactionsWidthSpacer, LinearLayout.LayoutParams(0, 1, 1f))
            addView(
                foot,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.BOTTOM
                    bottomMargin = context.dpInt(FOOT_BOTTOM_INSET_DP)
                }
            )
        }
    }

    /**
     * Returns the width left for reactions after the foot and gap, never below zero, and does not
     * read hasReactions. For example, 300 - 60 - 18 gives 222, and 50 - 60 - 18 gives 0.
     */
    internal fun reactionWidthBudget(
        maxContentWidthPx: Int,
        footWidthPx: Int,
        hasReactions: Boolean,
        gapPx: Int
    ): Int {
        return (maxContentWidthPx - footWidthPx - gapPx).coerceAtLeast(0)
    }

    internal fun requiredRowWidth(
        reactionWidthPx: Int,
        footWidthPx: Int,
        hasReactions: Boolean,
        gapPx: Int
    ): Int {
        // The if-expression groups as foot + (reactions + gap), so without reactions both the
        // reaction width and the gap are ignored.
        return footWidthPx + if (hasReactions) reactionWidthPx + gapPx else 0
    }
}
