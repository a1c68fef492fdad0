/*
 * Updates a chat message list in place, without rebuilding it, while keeping the visible scroll
 * position steady. The list is a LinearLayout inside a ScrollView, and each row carries its
 * message id as a Long tag. Rows are found by a linear scan of those tags. Replace, remove and
 * append change the container at once, then correct the scroll later: either to the content bottom
 * when keepBottom is set, or by shifting for size changes above the viewport. When a viewport
 * controller is passed, a token is captured before each change and every correction goes through
 * the controller with that token. captureViewportAnchor and restoreViewportAnchorBeforeNextDraw
 * are used as a pair around a content change.
 */
package ru.ralmeno.app

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

internal object ChatMessageRowUpdater {

    /**
     * lookupMessageId selects the existing row to swap out, and updatedRow takes its index and
     * reuses its layout params.
     */
    data class ReplaceRequest(
        val lookupMessageId: Long,
        val updatedRow: View
    )

    /**
     * A messageId of 0 means no row anchor, so restoring falls back to capturedScrollY or the
     * bottom. offsetFromViewportTop is negative when the anchor row begins above the viewport.
     */
    data class ViewportAnchor(
        val messageId: Long,
        val offsetFromViewportTop: Int,
        val capturedScrollY: Int,
        val keepBottom: Boolean
    )

    /**
     * Only TextViews whose tag equals this string are resized by applyMessageTextSize.
     */
    const val MESSAGE_BODY_TEXT_TAG = "chat_message_body_text"

    /**
     * Walks the view tree depth first and returns how many tagged TextViews were resized. The
     * single-argument setTextSize treats the value as sp.
     */
    fun applyMessageTextSize(root: View, textSizeSp: Float): Int {
        var updated = 0
        if (root is TextView && root.tag == MESSAGE_BODY_TEXT_TAG) {
            root.setTextSize(textSizeSp)
            updated += 1
        }
        if (root is ViewGroup) {
            for (index in 0 until root.childCount) {
                updated += applyMessageTextSize(root.getChildAt(index), textSizeSp)
            }
        }
        return updated
    }

    /**
     * Null when scroll is null or its first child is not a LinearLayout.
     */
    fun messageList(scroll: ScrollView?): LinearLayout? {
        return scroll?.getChildAt(0) as? LinearLayout
    }

    fun findMessageRow(container: LinearLayout, messageId: Long): View? {
        val index = findMessageRowIndex(container, messageId)
        return if (index >= 0) container.getChildAt(index) else null
    }

    /**
     * Returns the first direct child whose tag is a Long equal to messageId, or -1. Children with
     * no tag or a non-Long tag, such as headers, are skipped.
     */
    fun findMessageRowIndex(container: LinearLayout, messageId: Long): Int {
        for (index in 0 until container.childCount) {
            val child = container.getChildAt(index)
            val childId = child.tag as? Long ?: continue
            if (childId == messageId) return index
        }
        return -1
    }

    /**
     * The root is checked before its children, and the first match in depth-first order is
     * returned.
     */
    fun findMessageStatusText(root: View, messageId: Long): TextView? {
        if (root is TextView && root.tag == "message_status:$messageId") {
            return root
        }
        if (root is ViewGroup) {
            for (index in 0 until root.childCount) {
                val match = findMessageStatusText(root.getChildAt(index), messageId)
                if (match != null) return match
            }
        }
        return null
    }

    /**
     * Returns true only when every distinct non-zero id got its status applied. A false result can
     * follow partial updates, because the early returns happen mid-loop after earlier rows were
     * already changed.
     */
    fun updateStatusRows(
        container: LinearLayout,
        messageIds: List<Long>,
        messageById: Map<Long, ChatNativeApiClient.Message>,
        applyStatus: (TextView, String) -> Unit
    ): Boolean {
        // Zero ids are dropped and duplicates collapsed, so the final count compares against
        // unique targets. Example: [5, 5, 0, 7] becomes [5, 7], needing exactly two updated rows.
        val targetIds = messageIds
            .filter { it != 0L }
            .distinct()
        if (targetIds.isEmpty()) return false

        var updated = 0
        for (index in 0 until container.childCount) {
            val row = container.getChildAt(index)
            val messageId = row.tag as? Long ?: continue
            if (messageId !in targetIds) continue

            // A row whose message is missing, is not the user's own, or has no status view aborts
            // the whole pass with false.
            val message = messageById[messageId] ?: return false
            if (!message.isMe) return false

            val statusView = findMessageStatusText(row, messageId) ?: return false
            // A blank delivery status is shown as "sent".
            val status = message.deliveryStatus.ifBlank { "sent" }
            applyStatus(statusView, status)
            updated += 1
        }
        // Two rows tagged with the same target id are each counted, which pushes updated past
        // targetIds.size and yields false.
        return updated == targetIds.size
    }

    fun replaceMessageRow(
        scroll: ScrollView,
        container: LinearLayout,
        request: ReplaceRequest,
        keepBottom: Boolean = false,
        latestMessageCommitCoordinator: ChatImeLatestMessageCommitCoordinator? = null,
        viewportController: ChatAsyncMediaViewportStabilityController? = null
    ): Boolean {
        // A missing row returns false before any view or scroll state is touched.
        val index = findMessageRowIndex(container, request.lookupMessageId)
        if (index < 0) return false

        // The token and the old geometry are read before the swap, since afterwards the original
        // row is detached and scrollY may change.
        val correctionToken = viewportController?.captureDeferredCorrectionToken(scroll)
        val originalRow = container.getChildAt(index)
        val oldScrollY = scroll.scrollY
        val oldTop = originalRow.top
        val oldHeight = originalRow.height
        val layoutParams = originalRow.layoutParams
        // The new row is inserted at the same index with the old layout params, so margins and
        // order stay the same.
        container.removeViewAt(index)
        container.addView(request.updatedRow, index, layoutParams)

        if (keepBottom) {
            commitLatestMessagePosition(
                scroll = scroll,
                container = container,
                coordinator = latestMessageCommitCoordinator,
                viewportController = viewportController,
                correctionToken = correctionToken
            )
        } else {
            // The height is read in a posted task rather than right after addView, because the new
            // row has not been laid out in this container yet.
            request.updatedRow.post {
                // Rows above the viewport shift the content, so compensate by the height change.
                val newHeight = request.updatedRow.height
                val heightDelta = newHeight - oldHeight
                // Example: oldScrollY 500, oldTop 200, height 80 → 120 gives delta 40 and a target
                // of 540. With oldTop 600, the row is below the viewport top and the scroll stays
                // at 500.
                val targetScrollY = if (oldTop < oldScrollY) oldScrollY + heightDelta else oldScrollY
                applyImmediateCorrection(viewportController, correctionToken) {
                    scroll.scrollTo(0, targetScrollY.coerceAtLeast(0))
                }
            }
        }
        return true
    }

    fun replaceMessageRows(
        scroll: ScrollView,
        container: LinearLayout,
        requests: List<ReplaceRequest>,
        keepBottom: Boolean = false,
        latestMessageCommitCoordinator: ChatImeLatestMessageCommitCoordinator? = null,
        viewportController: ChatAsyncMediaViewportStabilityController? = null
    ): Boolean {
        // All indices are resolved before any change, so one unknown id returns false with the
        // container untouched.
        if (requests.isEmpty()) return false
        val correctionToken = viewportController?.captureDeferredCorrectionToken(scroll)
        val oldScrollY = scroll.scrollY
        val replacements = ArrayList<Pair<Int, View>>(requests.size)
        for (request in requests) {
            val index = findMessageRowIndex(container, request.lookupMessageId)
            if (index < 0) return false
            replacements.add(index to request.updatedRow)
        }

        // Each swap removes and adds at the same index, so the child count and the other resolved
        // indices stay valid. If two requests name the same id, the backwards walk leaves the
        // earlier request's row in place.
        for ((index, newView) in replacements.asReversed()) {
            val layoutParams = container.getChildAt(index).layoutParams
            container.removeViewAt(index)
            container.addView(newView, index, layoutParams)
        }

        if (keepBottom) {
            commitLatestMessagePosition(
                scroll = scroll,
                container = container,
                coordinator = latestMessageCommitCoordinator,
                viewportController = viewportController,
                correctionToken = correctionToken
            )
        } else {
            // Unlike the single-row version, no height compensation is made, and the old scrollY
            // is simply restored.
            scroll.post {
                applyImmediateCorrection(viewportController, correctionToken) {
                    scroll.scrollTo(0, oldScrollY.coerceAtLeast(0))
                }
            }
        }
        return true
    }

    fun removeMessageRow(
        scroll: ScrollView,
        container: LinearLayout,
        messageId: Long,
        keepBottom: Boolean = false,
        latestMessageCommitCoordinator: ChatImeLatestMessageCommitCoordinator? = null,
        viewportController: ChatAsyncMediaViewportStabilityController? = null
    ): Boolean {
        val index = findMessageRowIndex(container, messageId)
        if (index < 0) return false

        val correctionToken = viewportController?.captureDeferredCorrectionToken(scroll)
        val originalRow = container.getChildAt(index)
        val oldScrollY = scroll.scrollY
        val oldTop = originalRow.top
        val oldHeight = originalRow.height
        // Vertical margins are counted as well, since the removed row's slot included them.
        val oldMargins = (originalRow.layoutParams as? ViewGroup.MarginLayoutParams)
            ?.let { it.topMargin + it.bottomMargin } ?: 0
        container.removeViewAt(index)

        if (keepBottom) {
            commitLatestMessagePosition(
                scroll = scroll,
                container = container,
                coordinator = latestMessageCommitCoordinator,
                viewportController = viewportController,
                correctionToken = correctionToken
            )
        } else {
            scroll.post {
                // Example: oldTop 100, oldScrollY 500, height 80, margins 16 gives 404. A row at
                // or below the viewport top leaves the scroll at 500.
                val targetScrollY = if (oldTop < oldScrollY) oldScrollY - oldHeight - oldMargins else oldScrollY
                applyImmediateCorrection(viewportController, correctionToken) {
                    scroll.scrollTo(0, targetScrollY.coerceAtLeast(0))
                }
            }
        }
        return true
    }

    fun appendMessageRow(
        scroll: ScrollView,
        container: LinearLayout,
        row: View,
        bottomMargin: Int,
        nearBottomThreshold: Int,
        smoothScrollIfNearBottom: Boolean = true,
        keepBottom: Boolean = false,
        latestMessageCommitCoordinator: ChatImeLatestMessageCommitCoordinator? = null,
        viewportController: ChatAsyncMediaViewportStabilityController? = null
    ): Boolean {
        // This is measured before addView, because the added row enlarges the content and could
        // push the distance past the threshold.
        val wasNearBottom = isNearBottom(scroll, nearBottomThreshold)
        val correctionToken = viewportController?.captureDeferredCorrectionToken(scroll)
        // Every appended row gets full width, wrapped height and the given bottom margin.
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { this.bottomMargin = bottomMargin }
        container.addView(row, layoutParams)

        if (keepBottom) {
            commitLatestMessagePosition(
                scroll = scroll,
                container = container,
                coordinator = latestMessageCommitCoordinator,
                viewportController = viewportController,
                correctionToken = correctionToken
            )
        } else {
            // The bottom is read after the new row has had a chance to lay out, so the scroll
            // target includes it.
            row.post {
                if (smoothScrollIfNearBottom && wasNearBottom) {
                    applySmoothBottomCorrection(viewportController, correctionToken, scroll)
                }
            }
        }
        return true
    }

    fun appendMessageRows(
        scroll: ScrollView,
        container: LinearLayout,
        rows: List<View>,
        bottomMargin: Int,
        nearBottomThreshold: Int,
        keepBottom: Boolean = false,
        latestMessageCommitCoordinator: ChatImeLatestMessageCommitCoordinator? = null,
        viewportController: ChatAsyncMediaViewportStabilityController? = null
    ): Boolean {
        if (rows.isEmpty()) return false
        val wasNearBottom = isNearBottom(scroll, nearBottomThreshold)
        val correctionToken = viewportController?.captureDeferredCorrectionToken(scroll)
        for (row in rows) {
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { this.bottomMargin = bottomMargin }
            container.addView(row, layoutParams)
        }

        if (keepBottom) {
            commitLatestMessagePosition(
                scroll = scroll,
                container = container,
                coordinator = latestMessageCommitCoordinator,
                viewportController = viewportController,
                correctionToken = correctionToken
            )
        } else {
            // Posting on the last row defers the scroll until after the batch. There is no
            // smoothScrollIfNearBottom flag here, so scrolling depends only on wasNearBottom.
            rows.last().post {
                if (wasNearBottom) {
                    applySmoothBottomCorrection(viewportController, correctionToken, scroll)
                }
            }
        }
        return true
    }

    /**
     * The anchor is the first tagged row whose bottom reaches the viewport top. Example: scrollTop
     * 300 and a row spanning 250–320 gives an offset of -50. With keepBottom, or when no tagged
     * row qualifies, messageId is 0.
     */
    fun captureViewportAnchor(
        scroll: ScrollView,
        container: LinearLayout,
        keepBottom: Boolean
    ): ViewportAnchor {
        val scrollTop = scroll.scrollY
        if (!keepBottom) {
            for (index in 0 until container.childCount) {
                val row = container.getChildAt(index)
                val messageId = row.tag as? Long ?: continue
                if (row.bottom >= scrollTop) {
                    return ViewportAnchor(
                        messageId = messageId,
                        offsetFromViewportTop = row.top - scrollTop,
                        capturedScrollY = scrollTop,
                        keepBottom = false
                    )
                }
            }
        }
        return ViewportAnchor(
            messageId = 0L,
            offsetFromViewportTop = 0,
            capturedScrollY = scrollTop,
            keepBottom = keepBottom
        )
    }

    /**
     * The restore runs once before the next frame, so the adjusted position is drawn instead of a
     * jump.
     */
    fun restoreViewportAnchorBeforeNextDraw(
        scroll: ScrollView,
        container: LinearLayout,
        anchor: ViewportAnchor,
        viewportController: ChatAsyncMediaViewportStabilityController? = null,
        afterRestore: () -> Unit = {}
    ) {
        val correctionToken = viewportController?.captureDeferredCorrectionToken(scroll)
        val observer = container.viewTreeObserver
        // A dead observer cannot take listeners, so a posted task is used instead.
        if (!observer.isAlive) {
            scroll.post {
                restoreViewportAnchor(scroll, container, anchor, viewportController, correctionToken)
                afterRestore()
            }
            return
        }

        observer.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // The listener removes itself on its first call to run only once. Returning true
                // lets that frame draw.
                if (container.viewTreeObserver.isAlive) {
                    container.viewTreeObserver.removeOnPreDrawListener(this)
                }
                restoreViewportAnchor(scroll, container, anchor, viewportController, correctionToken)
                afterRestore()
                return true
            }
        })
    }

    private fun restoreViewportAnchor(
        scroll: ScrollView,
        container: LinearLayout,
        anchor: ViewportAnchor,
        viewportController: ChatAsyncMediaViewportStabilityController?,
        correctionToken: ChatAsyncMediaViewportStabilityController.DeferredCorrectionToken?
    ) {
        // If the scroll moved since capture, the user or other code changed it, and the restore is
        // skipped unless the anchor pins the bottom.
        if (scroll.scrollY != anchor.capturedScrollY && !anchor.keepBottom) return

        // Ids of 0 or below, or an anchor row that no longer exists, give a null top, so the
        // captured scrollY is used.
        val anchorRowTop = if (anchor.messageId > 0L) {
            findMessageRow(container, anchor.messageId)?.top
        } else {
            null
        }
        val targetScrollY = targetScrollYForViewportAnchor(
            keepBottom = anchor.keepBottom,
            anchorRowTop = anchorRowTop,
            offsetFromViewportTop = anchor.offsetFromViewportTop,
            fallbackScrollY = anchor.capturedScrollY,
            contentBottom = container.bottom
        )
        applyImmediateCorrection(viewportController, correctionToken) {
            scroll.scrollTo(0, targetScrollY)
        }
    }

    internal fun targetScrollYForViewportAnchor(
        keepBottom: Boolean,
        anchorRowTop: Int?,
        offsetFromViewportTop: Int,
        fallbackScrollY: Int,
        contentBottom: Int
    ): Int {
        // Example: anchor row now at top 330 with offset -50 restores to 380. keepBottom wins over
        // any row anchor, and results are never negative.
        return when {
            keepBottom -> contentBottom.coerceAtLeast(0)
            anchorRowTop != null -> (anchorRowTop - offsetFromViewportTop).coerceAtLeast(0)
            else -> fallbackScrollY.coerceAtLeast(0)
        }
    }

    private fun commitLatestMessagePosition(
        scroll: ScrollView,
        container: LinearLayout,
        coordinator: ChatImeLatestMessageCommitCoordinator?,
        viewportController: ChatAsyncMediaViewportStabilityController?,
        correctionToken: ChatAsyncMediaViewportStabilityController.DeferredCorrectionToken?
    ) {
        // With a coordinator, the correction token is not used. The coordinator gets the scroll,
        // container and controller instead.
        if (coordinator != null) {
            coordinator.commitBeforeNextDraw(scroll, container, viewportController)
        } else {
            scroll.post {
                applyImmediateCorrection(viewportController, correctionToken) {
                    // The target is the container's bottom edge, not bottom minus viewport height.
                    scroll.scrollTo(0, container.bottom.coerceAtLeast(0))
                }
            }
        }
    }

    /**
     * Without a controller the block runs immediately. With one, the token and block are handed
     * over, and the controller decides whether the block runs.
     */
    private fun applyImmediateCorrection(
        viewportController: ChatAsyncMediaViewportStabilityController?,
        token: ChatAsyncMediaViewportStabilityController.DeferredCorrectionToken?,
        block: () -> Unit
    ) {
        if (viewportController == null) {
            block()
        } else {
            viewportController.applyDeferredCorrection(token, block)
        }
    }

    private fun applySmoothBottomCorrection(
        viewportController: ChatAsyncMediaViewportStabilityController?,
        token: ChatAsyncMediaViewportStabilityController.DeferredCorrectionToken?,
        scroll: ScrollView
    ) {
        if (viewportController == null) {
            val content = scroll.getChildAt(0)
            scroll.smoothScrollTo(0, content?.bottom ?: 0)
            return
        }
        // When the controller rejects the token, the smooth scroll is skipped. Otherwise the
        // scroll call is bracketed by begin and finish.
        if (!viewportController.canApplyDeferredCorrection(token)) return
        viewportController.beginProgrammaticScroll()
        val content = scroll.getChildAt(0)
        scroll.smoothScrollTo(0, content?.bottom ?: 0)
        viewportController.finishProgrammaticScroll()
    }

    /**
     * An empty scroll view counts as near the bottom. Example: content bottom 2000, scrollY 1200,
     * height 700 gives distance 100, which is near for a threshold of 150.
     */
    private fun isNearBottom(scroll: ScrollView, thresholdPx: Int): Boolean {
        val content = scroll.getChildAt(0) ?: return true
        val distance = content.bottom - (scroll.scrollY + scroll.height)
        return distance <= thresholdPx
    }
}
