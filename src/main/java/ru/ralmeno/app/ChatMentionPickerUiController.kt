/*
 * Shows a popup list of mention candidates above a chat text field, filtered by the typed query.
 * showOrUpdate builds the popup lazily through ensurePopup, which rebuilds it whenever the palette
 * changes. It then hands the filtered list to the adapter, sets a status line for the loading and
 * empty cases, and sizes and places the popup through updatePopupGeometry. A row click reaches the
 * controller's current onSelect through the adapter's click lambda. dismiss clears every held view
 * and callback, dismissForDrawer fades out first, and the popup's dismiss listener clears view
 * references when the popup closes by other means.
 */
package ru.ralmeno.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.CoroutineScope

class ChatMentionPickerUiController(
    private val context: Context,
    private val scope: CoroutineScope
) {
    /**
     * Compared by data-class equality in ensurePopup, so a change to any one colour rebuilds the
     * whole popup.
     */
    data class Palette(
        val panel: Int,
        val row: Int,
        val stroke: Int,
        val textMain: Int,
        val textMuted: Int,
        val avatarBackground: Int,
        val accent: Int
    )

    private var popup: PopupWindow? = null
    private var recycler: RecyclerView? = null
    private var statusView: TextView? = null
    private var anchor: EditText? = null
    private var adapter: ParticipantAdapter? = null
    /**
     * Read at click time by the adapter's lambda, so each showOrUpdate can swap the callback
     * without recreating the popup or its rows.
     */
    private var onSelect: ((ChatNativeApiClient.MentionParticipant) -> Unit)? = null
    private var lastPalette: Palette? = null

    fun showOrUpdate(
        anchor: EditText,
        participants: List<ChatNativeApiClient.MentionParticipant>,
        query: String,
        loading: Boolean,
        palette: Palette,
        onSelect: (ChatNativeApiClient.MentionParticipant) -> Unit
    ) {
        // Filtering trims the query and keeps every participant when it is blank. Otherwise it
        // keeps names containing the query, ignoring case: " an " matches both "Anna" and "Ivan".
        val normalizedQuery = query.trim()
        val filtered = if (normalizedQuery.isBlank()) {
            participants
        } else {
            participants.filter { participant ->
                participant.name.contains(normalizedQuery, ignoreCase = true)
            }
        }

        // Must run before the adapter and statusView are used, since both stay null until a popup
        // exists.
        ensurePopup(palette)
        this.anchor = anchor
        this.onSelect = onSelect
        adapter?.submit(filtered)

        // The status line shows only when the filtered list is empty. While loading it says
        // participants are loading. Otherwise it says the chat has no other authors for a blank
        // query, or nothing found for a typed one.
        statusView?.apply {
            when {
                loading && filtered.isEmpty() -> {
                    text = "Загружаем участников…"
                    isVisible = true
                }

                !loading && filtered.isEmpty() -> {
                    text = if (normalizedQuery.isBlank()) {
                        "В этом чате пока нет других авторов"
                    } else {
                        "Ничего не найдено"
                    }
                    isVisible = true
                }

                else -> {
                    isVisible = false
                }
            }
        }

        // Visibility is read after the when block, so the height includes the status line just
        // shown or hidden.
        updatePopupGeometry(
            anchor = anchor,
            participantCount = filtered.size,
            statusVisible = statusView?.isVisible == true
        )
    }

    /**
     * Cancels any running fade before closing, then drops all references. The next showOrUpdate
     * therefore builds a fresh popup.
     */
    fun dismiss() {
        popup?.contentView?.animate()?.cancel()
        popup?.dismiss()
        popup = null
        recycler = null
        statusView = null
        adapter = null
        anchor = null
        onSelect = null
        lastPalette = null
    }

    /**
     * Fades the content out and slides it 8dp down over 90 ms before closing. This path leaves
     * onSelect and lastPalette set; the dismiss listener clears only the view references and
     * anchor.
     */
    fun dismissForDrawer() {
        val currentPopup = popup ?: return
        val content = currentPopup.contentView
        if (content == null) {
            dismiss()
            return
        }

        content.animate().cancel()
        content.animate()
            .alpha(0f)
            .translationY(context.dpInt(8).toFloat())
            .setDuration(90L)
            .withEndAction {
                // The popup may have been dismissed or rebuilt while the fade ran; this identity
                // check keeps a stale end action from closing a newer popup.
                if (popup === currentPopup) {
                    currentPopup.dismiss()
                }
            }
            .start()
    }

    fun isShowing(): Boolean = popup?.isShowing == true

    /**
     * Reuses the existing popup only when the palette is unchanged, because colours are baked into
     * the views and rows when they are built.
     */
    private fun ensurePopup(palette: Palette) {
        if (popup != null && lastPalette == palette) return
        if (popup != null) {
            dismiss()
        }

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = roundedDrawable(
                fillColor = palette.panel,
                radiusPx = context.dpInt(12),
                strokeColor = palette.stroke,
                strokeWidthPx = context.dpInt(1)
            )
            // Clips the list to the rounded background so rows don't paint over the 12dp corners.
            clipToOutline = true
            elevation = context.dpInt(8).toFloat()
        }

        // The lambda reads the onSelect field rather than capturing a value, so it always calls
        // the latest callback.
        val adapter = ParticipantAdapter(
            palette = palette,
            click = { participant -> onSelect?.invoke(participant) }
        )
        val recycler = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
            itemAnimator = null
            overScrollMode = View.OVER_SCROLL_NEVER
            setHasFixedSize(true)
            setItemViewCacheSize(8)
            clipToPadding = false
            // The 10dp top and 8dp bottom padding add up to the 18dp extra that
            // updatePopupGeometry adds to the row heights.
            setPadding(0, context.dpInt(10), 0, context.dpInt(8))
            addItemDecoration(VerticalSpaceDecoration(context.dpInt(6)))
        }
        val statusView = TextView(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(
                context.dpInt(16),
                context.dpInt(2),
                context.dpInt(16),
                context.dpInt(4)
            )
            textSize = 13f
            setTextColor(palette.textMuted)
            isVisible = false
        }

        // A zero height with weight 1 gives the list whatever space the fixed 42dp status line
        // leaves.
        root.addView(
            recycler,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        )
        root.addView(
            statusView,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                context.dpInt(42)
            )
        )

        // The 280×54dp size is only a starting value; updatePopupGeometry sets the real size
        // before the first show. Passing false for focusable leaves focus and the keyboard with
        // the text field.
        val createdPopup = PopupWindow(
            root,
            context.dpInt(280),
            context.dpInt(54),
            false
        ).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            isTouchable = true
            isOutsideTouchable = false
            isClippingEnabled = true
            inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
            softInputMode = android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
            elevation = context.dpInt(10).toFloat()
            // References are cleared only while this popup is still the current one, so closing an
            // older popup can't wipe a newer popup's views.
            setOnDismissListener {
                if (popup === this) {
                    popup = null
                    this@ChatMentionPickerUiController.recycler = null
                    this@ChatMentionPickerUiController.statusView = null
                    this@ChatMentionPickerUiController.adapter = null
                    this@ChatMentionPickerUiController.anchor = null
                }
            }
        }

        // Fields are assigned last, after any old popup has been torn down by dismiss above.
        popup = createdPopup
        this.recycler = recycler
        this.statusView = statusView
        this.adapter = adapter
        lastPalette = palette
    }

    private fun updatePopupGeometry(
        anchor: EditText,
        participantCount: Int,
        statusVisible: Boolean
    ) {
        // showAsDropDown needs the anchor in a window, so nothing is shown or moved until it is
        // attached.
        val currentPopup = popup ?: return
        if (!anchor.isAttachedToWindow) return

        // Uses the root view's width, or the display width if the root isn't measured yet. It
        // subtracts an 8dp margin on each side and never goes below 220dp.
        val availableWidth = anchor.rootView.width.takeIf { it > 0 }
            ?: anchor.resources.displayMetrics.widthPixels
        val width = (availableWidth - context.dpInt(8) * 2)
            .coerceAtLeast(context.dpInt(220))
        // Shows at most four 58dp rows plus 18dp padding. Three rows need 192dp, and six still
        // need only 250dp. An empty list with the status line needs 44dp, which is raised to the
        // 52dp minimum.
        val visibleCount = participantCount.coerceAtMost(4)
        val participantsHeight = if (participantCount <= 0) {
            0
        } else {
            visibleCount * context.dpInt(58) + context.dpInt(18)
        }
        val statusHeight = if (statusVisible) context.dpInt(44) else 0
        val height = (participantsHeight + statusHeight)
            .coerceAtLeast(context.dpInt(52))
            .coerceAtMost(context.dpInt(274))

        val anchorLocation = IntArray(2)
        val rootLocation = IntArray(2)
        anchor.getLocationOnScreen(anchorLocation)
        anchor.rootView.getLocationOnScreen(rootLocation)

        // Align with the root's left margin and place the popup above the anchor
        val targetX = rootLocation[0] + context.dpInt(8)
        // showAsDropDown measures offsets from the anchor's left edge, so the target x is
        // converted from screen coordinates.
        val xOffset = targetX - anchorLocation[0]
        // A dropdown starts at the anchor's bottom. Moving it up by the anchor height plus the
        // popup height plus 14dp leaves its bottom 14dp above the field's top. For example, a 40dp
        // field and a 192dp popup give −246dp.
        val yOffset = -(anchor.height + height + context.dpInt(14))

        // Only the first show animates: a 120 ms fade in from 8dp lower. Later calls just move and
        // resize the popup in place.
        if (!currentPopup.isShowing) {
            currentPopup.width = width
            currentPopup.height = height
            currentPopup.showAsDropDown(anchor, xOffset, yOffset)
            currentPopup.contentView?.let { content ->
                content.animate().cancel()
                content.alpha = 0f
                content.translationY = context.dpInt(8).toFloat()
                content.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(120L)
                    .start()
            }
        } else {
            currentPopup.update(anchor, xOffset, yOffset, width, height)
        }
    }

    private class VerticalSpaceDecoration(
        private val spacePx: Int
    ) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            val position = parent.getChildAdapterPosition(view)
            // Skips views that no longer map to an adapter position. Every row except the first
            // gets 6dp of space above it.
            if (position == RecyclerView.NO_POSITION) return
            if (position > 0) {
                outRect.top = spacePx
            }
        }
    }

    /**
     * Declared inner so onBindViewHolder can use the controller's context and scope for image
     * loading.
     */
    private inner class ParticipantAdapter(
        private val palette: Palette,
        private val click: (ChatNativeApiClient.MentionParticipant) -> Unit
    ) : RecyclerView.Adapter<ParticipantHolder>() {
        private var items: List<ChatNativeApiClient.MentionParticipant> = emptyList()

        init {
            // Stable ids come from userId through getItemId, so rows are matched by participant
            // rather than by position.
            setHasStableIds(true)
        }

        /**
         * An equal list skips the full rebind, which matters because showOrUpdate submits on every
         * call.
         */
        fun submit(next: List<ChatNativeApiClient.MentionParticipant>) {
            if (items == next) return
            items = next
            notifyDataSetChanged()
        }

        override fun getItemId(position: Int): Long = items[position].userId

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParticipantHolder {
            val row = LinearLayout(parent.context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = parent.context.dpInt(58)
                setPadding(
                    parent.context.dpInt(12),
                    parent.context.dpInt(8),
                    parent.context.dpInt(12),
                    parent.context.dpInt(8)
                )
                // The ripple uses the accent's RGB with its alpha replaced by 0x1F, so 0xFF3366FF
                // becomes 0x1F3366FF. It is drawn over the plain row colour.
                background = RippleDrawable(
                    ColorStateList.valueOf(
                        (palette.accent and 0x00FFFFFF) or 0x1F000000
                    ),
                    ColorDrawable(palette.row),
                    null
                )
                isClickable = true
                isFocusable = true
            }

            val avatarRoot = FrameLayout(parent.context)
            val avatarFallback = TextView(parent.context).apply {
                gravity = Gravity.CENTER
                textSize = 14f
                setTextColor(palette.textMain)
                background = roundedDrawable(palette.avatarBackground, parent.context.dpInt(19))
            }
            val avatar = ImageView(parent.context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            // The image sits on top of the letter fallback. While the image is empty, the letter
            // shows through.
            avatarRoot.addView(avatarFallback, FrameLayout.LayoutParams(-1, -1))
            avatarRoot.addView(avatar, FrameLayout.LayoutParams(-1, -1))
            row.addView(
                avatarRoot,
                LinearLayout.LayoutParams(context.dpInt(38), context.dpInt(38)).apply {
                    rightMargin = context.dpInt(11)
                }
            )

            val texts = LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, parent.context.dpInt(1), 0, parent.context.dpInt(1))
            }
            val name = TextView(parent.context).apply {
                textSize = 14.5f
                setTextColor(palette.textMain)
                maxLines = 1
            }
            val handle = TextView(parent.context).apply {
                textSize = 11.5f
                setTextColor(palette.textMuted)
                maxLines = 1
            }
            texts.addView(name, LinearLayout.LayoutParams(-1, -2))
            texts.addView(handle, LinearLayout.LayoutParams(-1, -2))
            row.addView(
                texts,
                LinearLayout.LayoutParams(0, -2, 1f)
            )

            return ParticipantHolder(row, avatar, avatarFallback, name, handle)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: ParticipantHolder, position: Int) {
            val participant = items[position]
            // The listener is set on every bind to capture this position's participant.
            // onViewRecycled removes it.
            holder.itemView.setOnClickListener { click(participant) }
            holder.name.text = participant.name
            // The handle is built from the name: trimmed, with any leading @ removed, then @
            // prepended. So " @anna " becomes "@anna".
            holder.handle.text = "@${participant.name.trim().removePrefix("@")}"
            // Uses the upper-cased first character of the untrimmed name. An empty name, or one
            // starting with whitespace, shows "•".
            holder.fallback.text = participant.name.firstOrNull()?.uppercaseChar()?.toString()
                .orEmpty()
                .ifBlank { "•" }
            // The previous image is cleared before any new load, so a reused row shows the letter
            // until the avatar arrives. No load starts when avatarUrl is blank.
            holder.avatar.tag = "mention:${participant.userId}:none"
            holder.avatar.setImageDrawable(null)
            if (participant.avatarUrl.isNotBlank()) {
                ImageLoader.loadCircle(
                    context,
                    scope,
                    participant.avatarUrl,
                    holder.avatar,
                    44
                )
            }
        }

        /**
         * Drops the click listener and image so a recycled row keeps nothing from its last
         * participant.
         */
        override fun onViewRecycled(holder: ParticipantHolder) {
            holder.itemView.setOnClickListener(null)
            holder.avatar.tag = "mention:recycled"
            holder.avatar.setImageDrawable(null)
            super.onViewRecycled(holder)
        }
    }

    private class ParticipantHolder(
        itemView: View,
        val avatar: ImageView,
        val fallback: TextView,
        val name: TextView,
        val handle: TextView
    ) : RecyclerView.ViewHolder(itemView)
}
