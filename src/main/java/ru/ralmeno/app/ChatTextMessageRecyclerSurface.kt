/*
 * Shows chat message rows in a RecyclerView whose LinearLayoutManager fills from the bottom, with
 * the rows built by caller-supplied factories. Lists pass through submit: the promoted stable-id
 * aliases are applied first, then the inner MessageAdapter picks per-row change notifies, a single
 * append or a DiffUtil diff. Binding adds a date divider, an unread divider, the row and an
 * optional multiselect wrapper, and records every lifecycle transition that the row lifecycle
 * rejects. A scroll listener keeps direction and state and reports the visible range at most once
 * per animation frame. Anchor capture and restore keep a message at the same offset across submits
 * and text-size changes, and reply navigation plus the companion scroll helpers use
 * replyNavigationGeneration so that a newer navigation or list makes earlier frame callbacks drop
 * out.
 */
package ru.ralmeno.app

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max
import kotlin.math.min

/**
 * applySurface replaces palette and wallpaperActive, and setMultiselectState replaces the three
 * multiselect fields. The callbacks are invoked from the scroll listener, the adapter hooks and
 * the frame callbacks posted by this class.
 */
internal class ChatTextMessageRecyclerSurface(
    context: Context,
    private var palette: ChatMessageListUiController.Palette,
    private var wallpaperActive: Boolean,
    private val onViewportTouchEvent: (MotionEvent) -> Unit,
    private val onViewportChanged: () -> Unit,
    private val onViewportRangeChanged: (Int, Int, Int, Int, Boolean) -> Unit = { _, _, _, _, _ -> },
    private val onViewportIdle: () -> Unit,
    private val onTopBoundaryIdle: (Int) -> Unit,
    private val onBottomBoundaryIdle: (Int, Int) -> Unit = { _, _ -> },
    private val onLifecycleViolation: (String) -> Unit,
    private val onViewportMotionChanged: (Boolean) -> Unit = {},
    private val onRowBound: (View) -> Unit = {},
    private val onRowAttached: (View) -> Unit = {},
    private val onRowDetached: (View) -> Unit = {},
    private val onRowContentReleased: (View) -> Unit = {},
    private val onRowRecycled: (View) -> Unit = {},
    private val onDateDividerClick: ((String) -> Unit)? = null,
    private var isMultiselectActive: Boolean = false,
    private var selectedMessageIds: Set<Long> = emptySet(),
    private var onMessageSelectToggle: (Long) -> Unit = {},
) {
    // offsetFromViewportStartPx measures the row's top edge, or its bottom edge when alignBottom
    // is set, below the padded viewport top. It can be negative when the row starts above the
    // viewport. sourceRowHeightPx is the row's decorated height at capture time and is passed to
    // the anchor policy when the offset is restored.
    data class Anchor(
        val messageId: Long,
        val offsetFromViewportStartPx: Int,
        val alignBottom: Boolean = false,
        val sourceRowHeightPx: Int = 0,
    )

    // fallbackReason is "empty_snapshot", "force_bottom", "no_anchor", "anchor_missing",
    // "anchor_view_missing" or "nearest_message", or empty for an exact match. errorPx is
    // actualOffsetPx minus requestedOffsetPx, and it is only computed on the measured path.
    data class AnchorRestoreReport(
        val requestedMessageId: Long,
        val resolvedMessageId: Long,
        val requestedOffsetPx: Int,
        val actualOffsetPx: Int,
        val errorPx: Int,
        val forcedBottom: Boolean,
        val fallbackReason: String,
    ) {
        /**
         * && binds tighter than ||, so a forced-bottom report is always valid. Any other report
         * needs a resolved id and an errorPx that the policy accepts, which means a "no_anchor" or
         * "anchor_missing" report is never valid.
         */
        val valid: Boolean
            get() = forcedBottom ||
                resolvedMessageId != 0L && ChatTextRecyclerAnchorPolicy.isWithinTolerance(errorPx)
    }

    // stableId is the RecyclerView identity returned by getItemId, while messageId is what
    // lookups, tags and anchors use. Temporary outgoing rows have a negative messageId. rowFactory
    // runs on every full bind. Each payload applier returns false to request a full rebind.
    data class Item(
        val messageId: Long,
        val stableId: Long,
        val contentVersion: Long,
        val bodySignature: String = contentVersion.toString(),
        val statusSignature: String = "",
        val reactionSignature: String = "",
        val dateLabel: String?,
        val unreadDividerBefore: Boolean = false,
        val groupedWithNext: Boolean,
        val poll: ChatNativeApiClient.Poll? = null,
        val isMe: Boolean = false,
        val rowFactory: () -> View,
        val applyStatusPayload: (View) -> Boolean = { false },
        val applyReactionPayload: (View) -> Boolean = { false },
    )

    // valid ignores attached. lifecycleViolations counts only the reasons recorded between the
    // clear at the start of submit and its return.
    data class ValidationReport(
        val itemCount: Int,
        val uniqueStableIds: Boolean,
        val attached: Boolean,
        val lifecycleViolations: Int,
    ) {
        val valid: Boolean
            get() = uniqueStableIds && lifecycleViolations == 0
    }

    // stackFromEnd keeps a short list against the bottom edge and lays out from the newest row.
    private val layoutManager = LinearLayoutManager(context).apply { stackFromEnd = true }
    private val adapter = MessageAdapter()
    private val lifecycle = ChatVirtualMessageRowLifecycle()
    // Holds the reasons for rejected lifecycle transitions. It is cleared by submit and clear.
    private val lifecycleViolationReasons = mutableListOf<String>()
    // Mirrors the last scroll state reported to the listener and feeds both isViewportInMotion and
    // the motion flag of range dispatch.
    private var viewportScrollState = RecyclerView.SCROLL_STATE_IDLE
    // -1 after an upward scroll (dy < 0), 1 after a downward one. It keeps its last value while no
    // scroll occurs.
    private var lastViewportDirection = 0
    // These four fields hold the last range sent to onViewportRangeChanged. Their initial values,
    // NO_POSITION, Int.MIN_VALUE and null, cannot equal a real tuple, so the first dispatch after
    // a reset always goes through.
    private var lastRangeFirst = RecyclerView.NO_POSITION
    private var lastRangeLast = RecyclerView.NO_POSITION
    private var lastRangeDirection = Int.MIN_VALUE
    private var lastRangeInMotion: Boolean? = null
    // The most recently requested direction wins, because the runnable reads this field only when
    // it runs.
    private var pendingViewportRangeDirection = 0
    private var viewportRangeDispatchScheduled = false
    // The flag is cleared before dispatching, so a request made from inside onViewportRangeChanged
    // schedules a new frame instead of being lost.
    private val viewportRangeDispatchRunnable = Runnable {
        viewportRangeDispatchScheduled = false
        dispatchViewportRange(pendingViewportRangeDirection)
    }
    // Maps a confirmed server message id to the stable id of the temporary row it replaced. For
    // example, a temporary row with stableId 900 confirmed as message 1234 stores 1234→900. A
    // later submit that carries 1234 with any other stableId is rewritten to 900, so RecyclerView
    // keeps treating it as the same row. Insertion order is kept by LinkedHashMap.
    private val promotedStableIdsByServerMessageId = LinkedHashMap<Long, Long>()
    // With itemAnimator set to null, notifies apply without change or move animations.
    // clipToPadding false lets rows draw into the padding. The touch listener returns false, so
    // RecyclerView still receives and handles every event after the callback.
    val view: RecyclerView = RecyclerView(context).apply {
        layoutManager = this@ChatTextMessageRecyclerSurface.layoutManager
        adapter = this@ChatTextMessageRecyclerSurface.adapter
        itemAnimator = null
        setHasFixedSize(false)
        overScrollMode = RecyclerView.OVER_SCROLL_NEVER
        clipToPadding = false
        setPadding(dp(context, 7), dp(context, 6), dp(context, 7), dp(context, 7))
        isFocusable = true
        isFocusableInTouchMode = true
        setOnTouchListener { _, event ->
            onViewportTouchEvent(event)
            false
        }
        addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // onScrolled also fires with dy 0, for example after a layout pass. Returning
                // early keeps the previous direction and avoids a viewport callback when nothing
                // moved vertically.
                if (dy == 0) return
                lastViewportDirection = when {
                    dy < 0 -> -1
                    dy > 0 -> 1
                    else -> 0
                }
                onViewportChanged()
                requestViewportRangeDispatch(lastViewportDirection)
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                viewportScrollState = newState
                // The range dispatch requested next carries the new motion flag, so a change
                // between scrolling and idle is reported even when first and last stay the same.
                onViewportMotionChanged(newState != RecyclerView.SCROLL_STATE_IDLE)
                requestViewportRangeDispatch(lastViewportDirection)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    onViewportIdle()
                    // Only one boundary callback fires per idle. Near the top wins. Otherwise the
                    // bottom callback gets the last visible position and the item count on every
                    // idle, wherever the list stopped; for example first 5 and last 40 of 41 gives
                    // onBottomBoundaryIdle(40, 41).
                    val first = this@ChatTextMessageRecyclerSurface.layoutManager.findFirstVisibleItemPosition()
                    val last = this@ChatTextMessageRecyclerSurface.layoutManager.findLastVisibleItemPosition()
                    when {
                        isNearTop(first) -> onTopBoundaryIdle(first)
                        last != RecyclerView.NO_POSITION ->
                            onBottomBoundaryIdle(last, this@ChatTextMessageRecyclerSurface.adapter.itemCount)
                    }
                }
            }
        })
    }
    // view is declared above this block and is therefore already built when applySurface reads it.
    init {
        applySurface(palette, wallpaperActive)
    }

    // Reply navigation is cancelled because positions can shift under it. Aliases are resolved
    // before the uniqueness check, so the report describes the ids that actually reach the
    // adapter. Duplicates are reported but still submitted; for example stable ids [7, 8, 7] give
    // a set of 2 against 3 rows, so uniqueStableIds is false.
    fun submit(items: List<Item>): ValidationReport {
        cancelReplyNavigation()
        lifecycleViolationReasons.clear()
        val renderedItems = resolvePromotedStableIds(items)
        val uniqueIds = renderedItems.asSequence().map { it.stableId }.toHashSet().size == renderedItems.size
        adapter.submit(renderedItems)
        // Pruning runs after the adapter has the list, against the same resolved items.
        prunePromotionAliases(renderedItems)
        // Resetting the last range makes the dispatch below reach onViewportRangeChanged even when
        // first and last visible positions are unchanged after the new list.
        lastRangeFirst = RecyclerView.NO_POSITION
        lastRangeLast = RecyclerView.NO_POSITION
        lastRangeDirection = Int.MIN_VALUE
        lastRangeInMotion = null
        requestViewportRangeDispatch(0)
        return ValidationReport(
            itemCount = renderedItems.size,
            uniqueStableIds = uniqueIds,
            attached = view.isAttachedToWindow,
            lifecycleViolations = lifecycleViolationReasons.size,
        )
    }

    // A null background lets a wallpaper behind the list show through. Otherwise a top-to-bottom
    // two-colour gradient is used.
    fun applySurface(
        palette: ChatMessageListUiController.Palette,
        wallpaperActive: Boolean,
    ) {
        this.palette = palette
        this.wallpaperActive = wallpaperActive
        view.background = if (wallpaperActive) {
            null
        } else {
            GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(palette.listTopColor, palette.listBottomColor),
            )
        }
        // PAYLOAD_PALETTE makes onBindViewHolder do a full bind, which rebuilds the date and
        // unread dividers. Those dividers read palette colours only when they are created.
        adapter.notifyItemRangeChanged(0, adapter.itemCount, PAYLOAD_PALETTE)
    }

    // The default for onMessageSelectToggle keeps the current callback.
    fun setMultiselectState(
        isMultiselectActive: Boolean,
        selectedMessageIds: Set<Long>,
        onMessageSelectToggle: (Long) -> Unit = this.onMessageSelectToggle,
    ) {
        val activeChanged = this.isMultiselectActive != isMultiselectActive
        val oldSelected = this.selectedMessageIds
        // The set is copied into a HashSet, so later changes by the caller to its own set do not
        // affect binding.
        val newSelected = HashSet(selectedMessageIds)
        this.isMultiselectActive = isMultiselectActive
        this.selectedMessageIds = newSelected
        this.onMessageSelectToggle = onMessageSelectToggle
        // Toggling multiselect changes the layout of every own positive-id row, because the
        // checkbox wrapper is added or removed, so every row is refreshed.
        if (activeChanged) {
            adapter.notifyDataSetChanged()
        } else if (oldSelected != newSelected) {
            val diff = ChatMultiselectPolicy.calculateSelectionDiff(oldSelected, newSelected)
            // The policy decides, from the number of changed ids, whether a full refresh is used
            // instead of per-row notifies. Each id in the per-row path costs one linear position
            // lookup, and ids not in the list are skipped.
            if (ChatMultiselectPolicy.shouldNotifyDataSetChanged(diff.size)) {
                adapter.notifyDataSetChanged()
            } else {
                diff.forEach { id ->
                    val pos = adapter.positionOfMessageId(id)
                    if (pos >= 0) {
                        adapter.notifyItemChanged(pos)
                    }
                }
            }
        }
    }

    fun applyMessageTextSize(
        textSizeSp: Float,
        onRestored: (AnchorRestoreReport) -> Unit = {},
    ) {
        // An empty list returns without calling onRestored.
        if (adapter.itemCount <= 0) return
        // The anchor is captured before the payload is posted so that the restore keeps the same
        // message at the same place after rows change height.
        val anchor = captureAnchor()
        adapter.notifyItemRangeChanged(0, adapter.itemCount, MessageTextSizePayload(textSizeSp))
        restoreAfterLayout(anchor, forceBottom = false, onRestored = onRestored)
    }

    // Returns null when the list is empty, nothing is laid out, or the first visible row has
    // message id 0. The offset is the edge position minus paddingTop; for example a first row
    // whose decorated top is 10 with paddingTop 18 gives -8.
    fun captureAnchor(preferredMessageId: Long = 0L): Anchor? {
        if (adapter.itemCount == 0) return null
        val preferredPosition = preferredMessageId
            .takeIf { it > 0L }
            ?.let(adapter::positionOfMessageId)
            ?.takeIf { it >= 0 }
        // The preferred path needs a positive id whose row currently has a view. It anchors the
        // row's bottom edge (alignBottom), which keeps that edge fixed when the row grows.
        if (preferredPosition != null) {
            val preferredView = layoutManager.findViewByPosition(preferredPosition)
            val preferredMessageIdActual = adapter.messageIdAt(preferredPosition)
            if (preferredView != null && preferredMessageIdActual != 0L) {
                return Anchor(
                    messageId = preferredMessageIdActual,
                    offsetFromViewportStartPx = layoutManager.getDecoratedBottom(preferredView) - view.paddingTop,
                    alignBottom = true,
                    sourceRowHeightPx = layoutManager.getDecoratedMeasuredHeight(preferredView),
                )
            }
        }
        // Fallback: the top edge of the first visible row. Here, unlike the preferred path, a
        // negative temporary id is accepted.
        val first = layoutManager.findFirstVisibleItemPosition()
        if (first == RecyclerView.NO_POSITION) return null
        val child = layoutManager.findViewByPosition(first) ?: return null
        val messageId = adapter.messageIdAt(first)
        if (messageId == 0L) return null
        return Anchor(
            messageId = messageId,
            offsetFromViewportStartPx = layoutManager.getDecoratedTop(child) - view.paddingTop,
            sourceRowHeightPx = layoutManager.getDecoratedMeasuredHeight(child),
        )
    }

    fun submitPreservingAnchor(
        items: List<Item>,
        preferredMessageId: Long,
        onRestored: (AnchorRestoreReport) -> Unit,
    ): ValidationReport {
        return submitInPlace(
            items = items,
            preferredMessageId = preferredMessageId,
            forceBottom = false,
            onRestored = onRestored,
        )
    }

    // forceBottom skips capture entirely.
    fun submitInPlace(
        items: List<Item>,
        preferredMessageId: Long,
        forceBottom: Boolean,
        onRestored: (AnchorRestoreReport) -> Unit,
    ): ValidationReport {
        // Capture must run before submit. After submit, messageIdAt reads the new list at
        // positions that the on-screen views still hold from the old one.
        val anchor = if (forceBottom) null else captureAnchor(preferredMessageId)
        val report = submit(items)
        restoreAfterLayout(anchor, forceBottom, onRestored)
        return report
    }

    // Restores once, on the next pre-draw, when layout has run. If the observer is no longer
    // alive, it falls back to a posted runnable.
    fun restoreAfterAttach(
        anchor: Anchor?,
        forceBottom: Boolean,
        onRestored: (AnchorRestoreReport) -> Unit = {},
    ) {
        val restore = { restoreAfterLayout(anchor, forceBottom, onRestored) }
        val observer = view.viewTreeObserver
        if (!observer.isAlive) {
            view.post { restore() }
            return
        }
        observer.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // The listener removes itself on its first call, so the restore runs once.
                // Returning true lets that frame draw.
                if (view.viewTreeObserver.isAlive) view.viewTreeObserver.removeOnPreDrawListener(this)
                restore()
                return true
            }
        })
    }

    // Coalesces requests into one postOnAnimation callback per frame. For example, requests with
    // directions 1 and then -1 before the frame give a single dispatch with -1. Directions are
    // clamped to -1..1.
    fun requestViewportRangeDispatch(direction: Int = lastViewportDirection) {
        pendingViewportRangeDirection = direction.coerceIn(-1, 1)
        if (viewportRangeDispatchScheduled) return
        viewportRangeDispatchScheduled = true
        view.postOnAnimation(viewportRangeDispatchRunnable)
    }

    private fun dispatchViewportRange(direction: Int) {
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()
        // The dispatch is skipped while no row is laid out. The last tuple is kept, so a later
        // request is still compared against it.
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) return
        val normalizedDirection = direction.coerceIn(-1, 1)
        val isScrolling = viewportScrollState != RecyclerView.SCROLL_STATE_IDLE
        // Repeated identical tuples are dropped, so the callback fires only on a change of range,
        // direction or motion.
        if (
            first == lastRangeFirst &&
            last == lastRangeLast &&
            normalizedDirection == lastRangeDirection &&
            isScrolling == lastRangeInMotion
        ) {
            return
        }
        lastRangeFirst = first
        lastRangeLast = last
        lastRangeDirection = normalizedDirection
        lastRangeInMotion = isScrolling
        onViewportRangeChanged(first, last, adapter.itemCount, normalizedDirection, isScrolling)
    }

    val isViewportInMotion: Boolean
        get() = viewportScrollState != RecyclerView.SCROLL_STATE_IDLE

    fun firstVisiblePosition(): Int = layoutManager.findFirstVisibleItemPosition()

    // Linear scan of the current items. It includes negative temporary ids.
    fun containsMessageId(messageId: Long): Boolean = adapter.positionOfMessageId(messageId) >= 0

    // Returns false for non-positive or unknown ids, and true otherwise, including when the item
    // had no divider. The item is updated without a notify, and any divider view is removed
    // directly from the laid-out row, so the row is not rebuilt. The changed item also means a
    // later submit that omits the divider does not count as a content change.
    fun suppressUnreadDividerBefore(messageId: Long): Boolean {
        if (messageId <= 0L) return false
        val position = adapter.suppressUnreadDividerBefore(messageId)
        if (position < 0) return false
        val holder = layoutManager.findViewByPosition(position) as? ViewGroup
        if (holder != null) {
            // Scans the children from the last backward and removes only the first child carrying
            // the divider tag.
            for (index in holder.childCount - 1 downTo 0) {
                if (holder.getChildAt(index).tag == UNREAD_DIVIDER_TAG) {
                    holder.removeViewAt(index)
                    holder.requestLayout()
                    break
                }
            }
        }
        requestViewportRangeDispatch(0)
        return true
    }

    fun promoteOutgoingMessageIdentityInPlace(
        tempMessageId: Long,
        confirmedItem: Item,
        promoteAttachedRow: (LinearLayout) -> Boolean,
    ): Boolean {
        // Preconditions: the old id is a negative temporary id and the confirmed id is positive.
        // Then the temporary row must be in the list and the confirmed id must not be. When any
        // precondition fails, nothing is changed.
        if (tempMessageId >= 0L || confirmedItem.messageId <= 0L) return false
        val position = adapter.positionOfMessageId(tempMessageId)
        if (position < 0) return false
        if (adapter.positionOfMessageId(confirmedItem.messageId) >= 0) return false
        val currentItem = adapter.itemAt(position) ?: return false
        // These three fields decide the dividers and the bottom margin that bind adds. The
        // attached row is kept as it is rather than rebuilt, so they must match.
        if (
            currentItem.dateLabel != confirmedItem.dateLabel ||
            currentItem.unreadDividerBefore != confirmedItem.unreadDividerBefore ||
            currentItem.groupedWithNext != confirmedItem.groupedWithNext
        ) {
            return false
        }
        val attachedRow = layoutManager.findViewByPosition(position) as? LinearLayout
        // When the row is on screen, the caller updates its content. A false result aborts before
        // any state changes.
        if (attachedRow != null && !promoteAttachedRow(attachedRow)) return false
        val stableId = currentItem.stableId
        // The old stable id is kept and recorded as an alias, so later submits carrying the
        // confirmed id map back to the existing RecyclerView row.
        promotedStableIdsByServerMessageId[confirmedItem.messageId] = stableId
        adapter.promoteIdentity(position, confirmedItem.copy(stableId = stableId), attachedRow)
        requestViewportRangeDispatch(0)
        return true
    }

    // Only positive ids are looked up. The same list instance is returned when no item changed;
    // for example, with the alias 1234→900, an item (1234, stableId 1234) becomes (1234, stableId
    // 900).
    private fun resolvePromotedStableIds(items: List<Item>): List<Item> {
        if (promotedStableIdsByServerMessageId.isEmpty()) return items
        var changed = false
        val resolved = items.map { item ->
            val stableId = item.messageId.takeIf { it > 0L }
                ?.let(promotedStableIdsByServerMessageId::get)
            if (stableId == null || stableId == item.stableId) {
                item
            } else {
                changed = true
                item.copy(stableId = stableId)
            }
        }
        return if (changed) resolved else items
    }

    // Drops aliases whose server id is no longer in the list. This keeps the map bounded by the
    // list, and a message that returns later keeps the stable id it arrives with.
    private fun prunePromotionAliases(items: List<Item>) {
        if (promotedStableIdsByServerMessageId.isEmpty()) return
        val serverIds = items.asSequence()
            .map { it.messageId }
            .filter { it > 0L }
            .toHashSet()
        val iterator = promotedStableIdsByServerMessageId.keys.iterator()
        while (iterator.hasNext()) {
            if (iterator.next() !in serverIds) iterator.remove()
        }
    }

    // With TOP_BOUNDARY_POSITION 1, positions 0 and 1 count as near the top. NO_POSITION never
    // does.
    fun isNearTop(
        firstVisiblePosition: Int = layoutManager.findFirstVisibleItemPosition(),
    ): Boolean = firstVisiblePosition != RecyclerView.NO_POSITION && firstVisiblePosition <= TOP_BOUNDARY_POSITION

    fun isNearBottom(thresholdPx: Int): Boolean = distanceToBottom() <= thresholdPx

    // Returns 0 for an empty list, or when the last item is visible but has no view. It returns
    // Int.MAX_VALUE / 4, meaning far, when the last item is not visible. Example: last view bottom
    // 1210, height 1200 and paddingBottom 21 give a viewport bottom of 1179, so the distance is 31
    // and isNearBottom(48) is true.
    fun distanceToBottom(): Int {
        val count = adapter.itemCount
        if (count <= 0) return 0
        val lastVisible = layoutManager.findLastVisibleItemPosition()
        if (lastVisible == RecyclerView.NO_POSITION) return Int.MAX_VALUE / 4
        if (lastVisible < count - 1) return Int.MAX_VALUE / 4
        val lastView = layoutManager.findViewByPosition(count - 1) ?: return 0
        val bottom = layoutManager.getDecoratedBottom(lastView)
        val viewportBottom = view.height - view.paddingBottom
        return max(0, bottom - viewportBottom)
    }

    fun scrollToBottom(smooth: Boolean) {
        val last = adapter.itemCount - 1
        if (last < 0) return
        if (smooth) view.smoothScrollToPosition(last) else view.scrollToPosition(last)
    }

    // Reports through onRestored exactly once. An empty list, a null anchor or a missing anchor
    // message report immediately. A forced bottom reports one frame later. The anchored path
    // scrolls, corrects on the next frame and reports on the frame after that.
    private fun restoreAfterLayout(
        anchor: Anchor?,
        forceBottom: Boolean,
        onRestored: (AnchorRestoreReport) -> Unit,
    ) {
        if (adapter.itemCount == 0) {
            onRestored(
                AnchorRestoreReport(
                    requestedMessageId = anchor?.messageId ?: 0L,
                    resolvedMessageId = 0L,
                    requestedOffsetPx = anchor?.offsetFromViewportStartPx ?: 0,
                    actualOffsetPx = 0,
                    errorPx = 0,
                    forcedBottom = forceBottom,
                    fallbackReason = "empty_snapshot",
                ),
            )
            return
        }
        if (forceBottom) {
            // The report is sent on the next animation frame, after the scroll has been laid out,
            // and names the last row's id as resolved.
            view.scrollToPosition(adapter.itemCount - 1)
            view.postOnAnimation {
                onViewportChanged()
                onRestored(
                    AnchorRestoreReport(
                        requestedMessageId = anchor?.messageId ?: 0L,
                        resolvedMessageId = adapter.messageIdAt(adapter.itemCount - 1),
                        requestedOffsetPx = anchor?.offsetFromViewportStartPx ?: 0,
                        actualOffsetPx = 0,
                        errorPx = 0,
                        forcedBottom = true,
                        fallbackReason = "force_bottom",
                    ),
                )
            }
            return
        }
        if (anchor == null) {
            // Without an anchor, the list stays where layout leaves it.
            onViewportChanged()
            onRestored(
                AnchorRestoreReport(0L, 0L, 0, 0, 0, false, "no_anchor"),
            )
            return
        }
        val exactPosition = adapter.positionOfMessageId(anchor.messageId)
        // If the exact message is gone, the first row with a positive id at or above it is used.
        // If there is none, the last positive row is used, and the report then says
        // "nearest_message".
        val anchorPosition = exactPosition
            .takeIf { it >= 0 }
            ?: adapter.positionAtOrAfterMessageId(anchor.messageId)
        if (anchorPosition < 0) {
            onViewportChanged()
            onRestored(
                AnchorRestoreReport(
                    requestedMessageId = anchor.messageId,
                    resolvedMessageId = 0L,
                    requestedOffsetPx = anchor.offsetFromViewportStartPx,
                    actualOffsetPx = 0,
                    errorPx = 0,
                    forcedBottom = false,
                    fallbackReason = "anchor_missing",
                ),
            )
            return
        }
        // scrollToPositionWithOffset places the item's top edge. The stored offset is turned into
        // a top offset, and the row height from capture time is passed because the new height is
        // unknown until layout.
        val topOffset = ChatTextRecyclerAnchorPolicy.approximateTopOffsetPx(
            anchor.offsetFromViewportStartPx,
            anchor.sourceRowHeightPx,
            anchor.alignBottom,
        )
        layoutManager.scrollToPositionWithOffset(anchorPosition, view.paddingTop + topOffset)
        // One frame later the row has been laid out. Its measured edge, the same edge that was
        // captured, is compared with the requested offset.
        view.postOnAnimation {
            val child = layoutManager.findViewByPosition(anchorPosition)
            if (child == null) {
                onViewportChanged()
                onRestored(
                    AnchorRestoreReport(
                        requestedMessageId = anchor.messageId,
                        resolvedMessageId = adapter.messageIdAt(anchorPosition),
                        requestedOffsetPx = anchor.offsetFromViewportStartPx,
                        actualOffsetPx = 0,
                        errorPx = 0,
                        forcedBottom = false,
                        fallbackReason = "anchor_view_missing",
                    ),
                )
                return@postOnAnimation
            }
            val top = (
                if (anchor.alignBottom) {
                    layoutManager.getDecoratedBottom(child)
                } else {
                    layoutManager.getDecoratedTop(child)
                }
                ) - view.paddingTop
            val correction = ChatTextRecyclerAnchorPolicy.correctionPx(
                top,
                anchor.offsetFromViewportStartPx,
            )
            // A positive value scrolls the content up and a negative one scrolls it down. No
            // scroll happens when the row is already in place.
            if (correction != 0) view.scrollBy(0, correction)
            // A second frame measures the result after the correction, so errorPx reflects the
            // real final offset.
            view.postOnAnimation {
                val correctedChild = layoutManager.findViewByPosition(anchorPosition)
                val actualOffset = if (correctedChild != null) {
                    (
                        if (anchor.alignBottom) {
                            layoutManager.getDecoratedBottom(correctedChild)
                        } else {
                            layoutManager.getDecoratedTop(correctedChild)
                        }
                        ) - view.paddingTop
                } else {
                    // If the row has left the layout, an estimate from the measured edge and the
                    // applied correction is used.
                    top - correction
                }
                onViewportChanged()
                onRestored(
                    AnchorRestoreReport(
                        requestedMessageId = anchor.messageId,
                        resolvedMessageId = adapter.messageIdAt(anchorPosition),
                        requestedOffsetPx = anchor.offsetFromViewportStartPx,
                        actualOffsetPx = actualOffset,
                        errorPx = actualOffset - anchor.offsetFromViewportStartPx,
                        forcedBottom = false,
                        fallbackReason = if (exactPosition >= 0) "" else "nearest_message",
                    ),
                )
            }
        }
    }

    // Returns the largest positive id that is at most maxSnapshotServerMessageId and whose row
    // shows at least minimumVisiblePx inside the padded viewport. It returns 0 when the arguments
    // are non-positive or nothing qualifies.
    fun highestMeaningfullyVisibleServerMessageId(
        maxSnapshotServerMessageId: Long,
        minimumVisiblePx: Int,
    ): Long {
        if (maxSnapshotServerMessageId <= 0L || minimumVisiblePx <= 0) return 0L
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) return 0L
        var highest = 0L
        for (position in first..last) {
            val id = adapter.messageIdAt(position)
            if (id <= 0L || id > maxSnapshotServerMessageId) continue
            val child = layoutManager.findViewByPosition(position) ?: continue
            // Each row is clipped to the padded viewport. For example, a top of 5 and a bottom of
            // 60 with paddingTop 18 leave 42 visible px, which is under a 48 px minimum, so the
            // row is not counted.
            val visibleTop = max(layoutManager.getDecoratedTop(child), view.paddingTop)
            val visibleBottom = min(
                layoutManager.getDecoratedBottom(child),
                view.height - view.paddingBottom,
            )
            if (visibleBottom - visibleTop >= minimumVisiblePx) highest = max(highest, id)
        }
        return highest
    }

    fun containsMessage(messageId: Long): Boolean = adapter.positionOfMessageId(messageId) >= 0
    // Returns true once navigation has started, even if a later frame gives up. Each frame checks
    // the generation and the row identity first, so a newer navigation, submit or clear makes it
    // stop silently.
    fun scrollToMessage(
        messageId: Long,
        highlightColor: Int,
        highlightBorderColor: Int,
        onCommitted: () -> Unit = {},
    ): Boolean {
        if (messageId <= 0L) return false
        val position = adapter.positionOfMessageId(messageId)
        if (position < 0) return false
        cancelReplyNavigation()
        // The generation is read after cancelReplyNavigation has increased it, so this navigation
        // owns the new value.
        val generation = replyNavigationGeneration
        // stopScroll ends a fling that would otherwise move the list away from the positioned row.
        view.stopScroll()
        // The first jump puts the row a third of the way down, and at least at paddingTop, so it
        // is laid out by the next frame.
        layoutManager.scrollToPositionWithOffset(position, max(view.height / 3, view.paddingTop))
        view.postOnAnimation {
            if (!replyNavigationStillCurrent(generation, position, messageId)) return@postOnAnimation
            val holder = layoutManager.findViewByPosition(position) as? ViewGroup ?: return@postOnAnimation
            val viewportHeight = (view.height - view.paddingTop - view.paddingBottom).coerceAtLeast(0)
            val rowHeight = layoutManager.getDecoratedMeasuredHeight(holder)
            // Centres the row in the padded viewport and clamps at 0 for tall rows. For example,
            // height 1200 with paddings 18 and 21 gives 1161; a 200 px row then gets desiredTop 18
            // + 480 = 498, and a top of 400 gives scrollBy(0, -98), which moves the row down to
            // 498.
            val desiredTop = view.paddingTop + ((viewportHeight - rowHeight) / 2).coerceAtLeast(0)
            val correction = layoutManager.getDecoratedTop(holder) - desiredTop
            if (correction != 0) view.scrollBy(0, correction)
            view.postOnAnimation {
                if (!replyNavigationStillCurrent(generation, position, messageId)) return@postOnAnimation
                val bubble = layoutManager.findViewByPosition(position) as? ViewGroup ?: return@postOnAnimation
                // The highlight goes on the direct child tagged with this message id, or on the
                // whole row container when no child carries that tag.
                val target = findDirectMessageRow(bubble, messageId) ?: bubble
                applyReplyHighlight(target, generation, highlightColor, highlightBorderColor)
                onViewportChanged()
                onCommitted()
            }
        }
        return true
    }

    // Leaves the surface empty, with no adapter on the view and no pending range dispatch,
    // highlight, aliases or lifecycle state.
    fun clear() {
        cancelReplyNavigation()
        view.removeCallbacks(viewportRangeDispatchRunnable)
        viewportRangeDispatchScheduled = false
        pendingViewportRangeDirection = 0
        view.stopScroll()
        // Detaching the adapter also makes replyNavigationStillCurrent return false for any frame
        // callback still queued.
        view.adapter = null
        adapter.clear()
        promotedStableIdsByServerMessageId.clear()
        lifecycle.clear()
        lifecycleViolationReasons.clear()
        viewportScrollState = RecyclerView.SCROLL_STATE_IDLE
    }

    // All three conditions must hold: the same navigation generation, the same message still at
    // the position, and this adapter still attached to the view.
    private fun replyNavigationStillCurrent(
        generation: Long,
        position: Int,
        messageId: Long,
    ): Boolean = generation == replyNavigationGeneration &&
        adapter.messageIdAt(position) == messageId &&
        view.adapter === adapter

    // Only direct children are searched. A tag matches only when it is a Long equal to messageId.
    private fun findDirectMessageRow(root: ViewGroup, messageId: Long): View? {
        for (index in 0 until root.childCount) {
            val child = root.getChildAt(index)
            if (child.tag as? Long == messageId) return child
        }
        return null
    }

    // Replaces the target's background with a rounded highlight for REPLY_HIGHLIGHT_MS, then puts
    // the saved background back.
    private fun applyReplyHighlight(
        target: View,
        generation: Long,
        highlightColor: Int,
        highlightBorderColor: Int,
    ) {
        // Clearing first restores any previous target before the new original background is saved,
        // so only one highlight exists at a time.
        clearReplyHighlight()
        replyHighlightOriginalBackground = target.background
        target.background = GradientDrawable().apply {
            setColor(highlightColor)
            cornerRadius = dp(target.context, 14).toFloat()
            setStroke(1, highlightBorderColor)
        }
        replyHighlightView = target
        val restore = Runnable {
            // The restore runs only if no newer navigation has started and the same view is still
            // highlighted. A newer highlight cancels this runnable through clearReplyHighlight.
            if (generation == replyNavigationGeneration && replyHighlightView === target) {
                clearReplyHighlight()
            }
        }
        replyHighlightRestore = restore
        view.postDelayed(restore, REPLY_HIGHLIGHT_MS)
    }

    // Increasing the generation invalidates every pending frame callback of scrollToMessage and
    // every applyPendingScroll or applyPendingUpdate token.
    private fun cancelReplyNavigation() {
        replyNavigationGeneration++
        clearReplyHighlight()
    }

    // The pending restore is removed before the background is reset, so it cannot run later
    // against a cleared state.
    private fun clearReplyHighlight() {
        replyHighlightRestore?.let(view::removeCallbacks)
        replyHighlightView?.background = replyHighlightOriginalBackground
        replyHighlightRestore = null
        replyHighlightView = null
        replyHighlightOriginalBackground = null
    }

    // Only rejected transitions are recorded. The reason is built as operation, then "id=" with
    // the stable id, then the transition's reason, joined by colons, and is both stored and passed
    // to onLifecycleViolation.
    private fun recordLifecycle(
        operation: String,
        stableId: Long,
        transition: ChatVirtualMessageRowLifecycle.Transition,
    ) {
        if (transition.accepted) return
        val reason = "$operation:id=$stableId:${transition.reason}"
        lifecycleViolationReasons += reason
        onLifecycleViolation(reason)
    }

    // The tag lets suppressUnreadDividerBefore find this view inside a laid-out row. Two 1 dp
    // lines with weight 1 each share the width left over by the centred label.
    private fun unreadDivider(context: Context): LinearLayout = LinearLayout(context).apply {
        tag = UNREAD_DIVIDER_TAG
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        addView(
            View(context).apply { setBackgroundColor(palette.unreadDividerColor) },
            LinearLayout.LayoutParams(0, dp(context, 1), 1f),
        )
        addView(
            TextView(context).apply {
                text = "НЕПРОЧИТАННЫЕ"
                textSize = 9.4f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                gravity = Gravity.CENTER
                setTextColor(palette.unreadDividerColor)
                setIncludeFontPadding(false)
                setPadding(dp(context, 10), 0, dp(context, 10), 0)
            },
            LinearLayout.LayoutParams(-2, -2),
        )
        addView(
            View(context).apply { setBackgroundColor(palette.unreadDividerColor) },
            LinearLayout.LayoutParams(0, dp(context, 1), 1f),
        )
    }

    // The divider is clickable only when onDateDividerClick was given. A click passes the label
    // text itself.
    private fun dateDivider(context: Context, value: String): TextView = TextView(context).apply {
        text = value
        textSize = 9.2f
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
        gravity = Gravity.CENTER
        setTextColor(palette.dateTextColor)
        setIncludeFontPadding(false)
        setPadding(dp(context, 10), dp(context, 3), dp(context, 10), dp(context, 3))
        background = GradientDrawable().apply {
            setColor(palette.dateBackgroundColor)
            cornerRadius = dp(context, 13).toFloat()
            setStroke(1, palette.dateBorderColor)
        }
        if (onDateDividerClick != null) {
            isClickable = true
            isFocusable = true
            setOnClickListener { onDateDividerClick.invoke(value) }
        }
    }

    // Stable ids are on, so RecyclerView keeps rows together by getItemId. items is always
    // replaced by a new list and never changed in place.
    internal inner class MessageAdapter : RecyclerView.Adapter<MessageHolder>() {
        private var items: List<Item> = emptyList()

        init {
            setHasStableIds(true)
        }

        fun submit(next: List<Item>) {
            val previous = items
            // Path 1: the same stable ids in the same order. Only rows whose contents differ are
            // notified, with a payload mask, or without a payload for a full rebind.
            if (previous.size == next.size && previous.indices.all { previous[it].stableId == next[it].stableId }) {
                items = next
                previous.indices.forEach { index ->
                    val old = previous[index]
                    val fresh = next[index]
                    if (!sameContents(old, fresh)) {
                        val payload = changePayload(old, fresh)
                        if (payload == null) notifyItemChanged(index) else notifyItemChanged(index, payload)
                    }
                }
                return
            }
            // Path 2: exactly one row appended with all earlier rows unchanged. For example, [1,
            // 2, 3] becoming [1, 2, 3, 4] gives notifyItemInserted(3).
            if (next.size == previous.size + 1 &&
                previous.indices.all { previous[it].stableId == next[it].stableId && sameContents(previous[it], next[it]) }
            ) {
                items = next
                notifyItemInserted(previous.size)
                return
            }
            // Anything else goes through DiffUtil with move detection off (false), matching rows
            // by stableId.
            val diff = DiffUtil.calculateDiff(
                object : DiffUtil.Callback() {
                    override fun getOldListSize(): Int = previous.size

                    override fun getNewListSize(): Int = next.size

                    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                        previous[oldItemPosition].stableId == next[newItemPosition].stableId

                    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                        sameContents(previous[oldItemPosition], next[newItemPosition])

                    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? =
                        changePayload(previous[oldItemPosition], next[newItemPosition])
                },
                false,
            )
            // items is replaced before the updates are dispatched, so item counts and binds see
            // the new list.
            items = next
            diff.dispatchUpdatesTo(this)
        }

        /**
         * Only these fields decide whether a row counts as changed. A difference confined to other
         * fields, such as messageId, contentVersion or poll, causes no notify.
         */
        internal fun sameContents(old: Item, fresh: Item): Boolean =
            old.bodySignature == fresh.bodySignature &&
                old.statusSignature == fresh.statusSignature &&
                old.reactionSignature == fresh.reactionSignature &&
                old.dateLabel == fresh.dateLabel &&
                old.unreadDividerBefore == fresh.unreadDividerBefore &&
                old.groupedWithNext == fresh.groupedWithNext &&
                old.isMe == fresh.isMe

        /**
         * Returns null for a full bind, or when the mask is 0. Otherwise it returns the mask that
         * onBindViewHolder reads. The first input says whether the three layout fields are equal.
         */
        internal fun changePayload(old: Item, fresh: Item): Int? {
            val decision = ChatRecyclerRowPayloadPolicy.evaluate(
                ChatRecyclerRowPayloadPolicy.Input(
                    old.dateLabel == fresh.dateLabel &&
                        old.unreadDividerBefore == fresh.unreadDividerBefore &&
                        old.groupedWithNext == fresh.groupedWithNext,
                    old.bodySignature,
                    fresh.bodySignature,
                    old.statusSignature,
                    fresh.statusSignature,
                    old.reactionSignature,
                    fresh.reactionSignature,
                ),
            )
            return if (decision.fullBind || decision.payloadMask == 0) null else decision.payloadMask
        }

        /**
         * The list is emptied without a notify.
         */
        fun clear() {
            items = emptyList()
        }

        /**
         * Returns the first match, or -1.
         */
        fun positionOfMessageId(messageId: Long): Int = items.indexOfFirst { it.messageId == messageId }

        fun itemAt(position: Int): Item? = items.getOrNull(position)

        /**
         * The list is copied with only this row replaced. An attached row keeps its view and only
         * gets the new tag, which the payload path checks against messageId. A row that is not on
         * screen is rebound through notifyItemChanged.
         */
        fun promoteIdentity(position: Int, item: Item, attachedRow: LinearLayout?) {
            if (position !in items.indices) return
            items = items.toMutableList().apply { this[position] = item }
            if (attachedRow != null) {
                attachedRow.tag = item.messageId
            } else {
                notifyItemChanged(position)
            }
        }

        /**
         * Returns the row's position, or -1 when the id is absent. An item that has no divider is
         * left untouched.
         */
        fun suppressUnreadDividerBefore(messageId: Long): Int {
            val position = positionOfMessageId(messageId)
            if (position < 0) return -1
            val item = items[position]
            if (!item.unreadDividerBefore) return position
            items = items.toMutableList().apply {
                this[position] = item.copy(unreadDividerBefore = false)
            }
            return position
        }

        /**
         * Negative temporary ids and 0 are skipped. For example, ids [10, 12, 15] give index 2 for
         * target 13, and also index 2 for target 20, as the last positive id. With no positive ids
         * the result is -1.
         */
        fun positionAtOrAfterMessageId(messageId: Long): Int {
            val newerOrExact = items.indexOfFirst { it.messageId > 0L && it.messageId >= messageId }
            if (newerOrExact >= 0) return newerOrExact
            return items.indexOfLast { it.messageId > 0L }
        }

        fun messageIdAt(position: Int): Long = items.getOrNull(position)?.messageId ?: 0L
        override fun getItemCount(): Int = items.size
        /**
         * NO_ID for out-of-range positions.
         */
        override fun getItemId(position: Int): Long = items.getOrNull(position)?.stableId ?: RecyclerView.NO_ID

        /**
         * There is one view type. The root is an empty vertical LinearLayout that each full bind
         * fills.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageHolder =
            MessageHolder(LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = RecyclerView.LayoutParams(-1, -2)
            })

        override fun onBindViewHolder(holder: MessageHolder, position: Int) = bind(holder, position)

        override fun onBindViewHolder(holder: MessageHolder, position: Int, payloads: MutableList<Any>) {
            // No payload, or a palette change, means a full rebind.
            if (payloads.isEmpty() || payloads.contains(PAYLOAD_PALETTE)) {
                bind(holder, position)
                return
            }
            // Only the last text size counts, and the int masks are combined with OR. When neither
            // is present, the payloads are of another kind and a full bind follows.
            val textPayload = payloads.filterIsInstance<MessageTextSizePayload>().lastOrNull()
            val typedMask = payloads.filterIsInstance<Int>().fold(0) { acc, value -> acc or value }
            if (textPayload == null && typedMask == 0) {
                bind(holder, position)
                return
            }
            val item = items.getOrNull(position)
            // Payloads are applied only when the holder still shows this exact item by both
            // stableId and tag. Otherwise the row is rebuilt.
            if (item == null || holder.boundStableId != item.stableId || holder.root.tag != item.messageId) {
                bind(holder, position)
                return
            }
            textPayload?.let { ChatMessageRowUpdater.applyMessageTextSize(holder.root, it.textSizeSp) }
            // Bit 1 carries a status update, bit 2 a reaction update.
            var handled = true
            if (typedMask and 1 != 0) {
                handled = item.applyStatusPayload(holder.root)
            }
            if (typedMask and 2 != 0) {
                handled = item.applyReactionPayload(holder.root) && handled
            }
            // Both appliers must succeed. For example, mask 3 with status true and reaction false
            // gives handled false, so the row is fully rebound.
            if (handled) {
                holder.boundStableId = item.stableId
                holder.root.tag = item.messageId
            } else {
                bind(holder, position)
            }
        }

        /**
         * Full bind: releases old content, then adds the date divider, the unread divider and the
         * row, in that order.
         */
        private fun bind(holder: MessageHolder, position: Int) {
            val item = items.getOrNull(position) ?: return
            if (holder.root.childCount > 0) onRowContentReleased(holder.root)
            holder.root.removeAllViews()
            // A rebind of a row whose stable id is already ATTACHED skips onBound, so an in-place
            // refresh of a visible row is not sent to the lifecycle as a second bind.
            val wasAttached = holder.boundStableId == item.stableId &&
                lifecycle.stateOf(item.stableId) == ChatVirtualMessageRowLifecycle.State.ATTACHED
            holder.boundStableId = item.stableId
            holder.root.tag = item.messageId
            if (!wasAttached) recordLifecycle("bind", item.stableId, lifecycle.onBound(item.stableId))
            item.dateLabel?.let {
                holder.root.addView(
                    dateDivider(holder.root.context, it),
                    LinearLayout.LayoutParams(-2, -2).apply {
                        gravity = Gravity.CENTER_HORIZONTAL
                        bottomMargin = dp(holder.root.context, 10)
                        // The first row gets a 2 dp top margin above its date divider and every
                        // other row 12 dp. Rows are spaced 6 dp when grouped with the next row and
                        // 10 dp otherwise.
                        topMargin = if (position == 0) dp(holder.root.context, 2) else dp(holder.root.context, 12)
                    },
                )
            }
            if (item.unreadDividerBefore) {
                holder.root.addView(
                    unreadDivider(holder.root.context),
                    LinearLayout.LayoutParams(-1, -2).apply {
                        topMargin = dp(holder.root.context, 8)
                        bottomMargin = dp(holder.root.context, 10)
                    },
                )
            }
            val row = item.rowFactory()
            // Wrap with multiselect decorator if multiselect is active and this is user's message
            val finalRow = if (isMultiselectActive && item.messageId > 0L && item.isMe) {
                val messageId = item.messageId
                val isSelected = selectedMessageIds.contains(messageId)
                wrapSelectableRow(holder.root.context, messageId, row, isSelected, onMessageSelectToggle)
            } else {
                row
            }
            holder.root.addView(
                finalRow,
                LinearLayout.LayoutParams(-1, -2).apply {
                    bottomMargin = if (item.groupedWithNext) dp(holder.root.context, 6) else dp(holder.root.context, 10)
                },
            )
            onRowBound(holder.root)
        }

        /**
         * Lays a 22 dp checkbox beside the content, with the content weighted to take the rest of
         * the width. A click on the wrapper passes this message id to onToggle.
         */
        private fun wrapSelectableRow(
            context: Context,
            messageId: Long,
            contentRow: View,
            isSelected: Boolean,
            onToggle: (Long) -> Unit,
        ): View {
            val decorator = ChatSelectableRowLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                interceptTouch = true
            }
            val checkbox = ChatSelectableRowLayout.createCheckboxView(context, isSelected)
            decorator.addView(
                checkbox,
                LinearLayout.LayoutParams(dp(context, 22), dp(context, 22)).apply {
                    rightMargin = dp(context, 8)
                    leftMargin = dp(context, 2)
                },
            )
            decorator.addView(contentRow, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            decorator.isClickable = true
            decorator.isFocusable = true
            decorator.setOnClickListener {
                onToggle(messageId)
            }
            return decorator
        }

        /**
         * Rows with no bound stable id are passed to onRowAttached but not recorded.
         */
        override fun onViewAttachedToWindow(holder: MessageHolder) {
            super.onViewAttachedToWindow(holder)
            val id = holder.boundStableId
            if (id != RecyclerView.NO_ID) recordLifecycle("attach", id, lifecycle.onAttached(id))
            onRowAttached(holder.root)
        }

        override fun onViewDetachedFromWindow(holder: MessageHolder) {
            // The row callback runs before the lifecycle record and before super, while the holder
            // still has its stable id.
            onRowDetached(holder.root)
            val id = holder.boundStableId
            if (id != RecyclerView.NO_ID) recordLifecycle("detach", id, lifecycle.onDetached(id))
            super.onViewDetachedFromWindow(holder)
        }

        /**
         * The record and callbacks come first, then the content is released and cleared. Resetting
         * boundStableId to NO_ID means a holder is not recorded again until it is next bound.
         */
        override fun onViewRecycled(holder: MessageHolder) {
            val id = holder.boundStableId
            if (id != RecyclerView.NO_ID) recordLifecycle("recycle", id, lifecycle.onRecycled(id))
            onRowRecycled(holder.root)
            if (holder.root.childCount > 0) onRowContentReleased(holder.root)
            holder.root.removeAllViews()
            holder.boundStableId = RecyclerView.NO_ID
            super.onViewRecycled(holder)
        }
    }

    // A data class, so payloads carrying equal sizes compare equal.
    private data class MessageTextSizePayload(val textSizeSp: Float)

    internal class MessageHolder(
        val root: LinearLayout,
    ) : RecyclerView.ViewHolder(root) {
        /**
         * NO_ID until the first bind, and again after recycling.
         */
        var boundStableId: Long = RecyclerView.NO_ID
    }

    internal companion object {
        const val PAYLOAD_PALETTE = "palette"
        /**
         * Positions up to this value count as the top boundary.
         */
        const val TOP_BOUNDARY_POSITION = 1
        const val UNREAD_DIVIDER_TAG = "chat_unread_divider"
        /**
         * How long a reply highlight stays, in milliseconds.
         */
        private const val REPLY_HIGHLIGHT_MS = 1_450L

        /**
         * The result is truncated toward zero. For example, 7 at density 2.625 gives 18.375, which
         * becomes 18.
         */
        fun dp(context: Context, value: Int): Int =
            (value * context.resources.displayMetrics.density).toInt()

        /**
         * One frame of a pending positioned scroll: row index goes offset px below the padded
         * viewport top. It repeats on the next frame until the row sits there or the uptime
         * deadline passes, then onDone runs. A newer navigation or list (token is the navigation
         * generation, rows the item count it was planned for) drops it without onDone.
         */
        fun applyPendingScroll(
            surface: ChatTextMessageRecyclerSurface,
            token: Long,
            index: Int,
            deadline: Long,
            rows: Int,
            offset: Int,
            onDone: () -> Unit,
        ) {
            // Both checks return without calling onDone.
            if (token != surface.replyNavigationGeneration || surface.adapter.itemCount != rows) return
            if (index !in 0 until rows) return
            // The scroll is reapplied on each retry frame, because layout can still shift the row
            // between frames. The top edge must match the offset exactly for the row to count as
            // placed.
            surface.layoutManager.scrollToPositionWithOffset(index, surface.view.paddingTop + offset)
            val row = surface.layoutManager.findViewByPosition(index)
            val placed = row != null &&
                surface.layoutManager.getDecoratedTop(row) - surface.view.paddingTop == offset
            if (placed || SystemClock.uptimeMillis() >= deadline) {
                onDone()
                return
            }
            surface.view.postOnAnimation(
                ChatTextPendingScrollRetryAction(surface, token, index, deadline, rows, offset, onDone),
            )
        }

        /**
         * Waits, one frame at a time and no later than the deadline, until the RecyclerView has
         * laid out its pending adapter update, then hands over to applyPendingScroll.
         */
        fun applyPendingUpdate(
            surface: ChatTextMessageRecyclerSurface,
            token: Long,
            index: Int,
            deadline: Long,
            rows: Int,
            offset: Int,
            onDone: () -> Unit,
        ) {
            // A stale token returns without calling onDone.
            if (token != surface.replyNavigationGeneration) return
            val updating = surface.view.hasPendingAdapterUpdates() || surface.view.isLayoutRequested
            // Once the deadline has passed, control goes on even while updates are pending.
            // applyPendingScroll then makes a single attempt and calls onDone.
            if (updating && SystemClock.uptimeMillis() < deadline) {
                surface.view.postOnAnimation(
                    ChatTextAdapterUpdateWaitAction(surface, token, index, deadline, rows, offset, onDone),
                )
                return
            }
            applyPendingScroll(surface, token, index, deadline, rows, offset, onDone)
        }
    }

    // Highlight state shared by applyReplyHighlight and clearReplyHighlight. These initializers
    // run after the init block, so nothing reached from init may read them.
    private var replyHighlightView: View? = null
    private var replyHighlightOriginalBackground: Drawable? = null
    private var replyHighlightRestore: Runnable? = null
    // Increased only by cancelReplyNavigation. It serves as the token for pending navigation
    // callbacks.
    private var replyNavigationGeneration = 0L
}
