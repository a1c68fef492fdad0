/*
 * Builds the left drawer's rows entirely in code. roomsTreeItems flattens rooms, loaded chats,
 * unfolded room ids and the active selection into a list of RoomsTreeItem. RoomsTreeAdapter keeps
 * that list and swaps in a new one on submit. On every bind it builds a fresh row with
 * roomsTreeRow inside a reused FrameLayout holder. Room rows and contact rows share the private
 * helpers row, titles, avatar, badge, rounded and dp, all coloured from a Palette made by
 * palette(). Taps and avatar loading go out through the Callbacks value the caller passes in.
 */
package ru.ralmeno.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

/**
 * Rows of the left drawer: the rooms tree (group rooms that unfold into their chats, then direct
 * conversations) and the contacts list. Rows are built in code from the palette; every action
 * leaves through Callbacks.
 */
object ChatDrawerUiController {
    /**
     * Plain colour ints taken from the theme. As a data class it compares by value, so
     * updatePalette can skip rebinding when the theme resolves to the same colours.
     */
    data class Palette(
        val textMain: Int,
        val textMuted: Int,
        val textDim: Int,
        val accent: Int,
        val rowTop: Int,
        val rowBottom: Int,
        val rowBorder: Int,
        val activeRowTop: Int,
        val activeRowBottom: Int,
        val activeRowBorder: Int,
        val chip: Int,
        val avatarBackground: Int,
        val badgeBackground: Int,
        val badgeText: Int,
        val danger: Int,
    )

    /**
     * Maps theme fields one to one. The soft accent becomes the text accent, while the full accent
     * fills unread badges and strokeBlue outlines the active row.
     */
    fun palette(theme: ChatThemePalette): Palette = Palette(
        textMain = theme.textMain,
        textMuted = theme.textMuted,
        textDim = theme.textDim,
        accent = theme.accentSoft,
        rowTop = theme.drawerCard,
        rowBottom = theme.drawerRow,
        rowBorder = theme.drawerCardBorder,
        activeRowTop = theme.drawerActiveTop,
        activeRowBottom = theme.drawerActiveBottom,
        activeRowBorder = theme.strokeBlue,
        chip = theme.drawerChip,
        avatarBackground = theme.avatarBackground,
        badgeBackground = theme.accent,
        badgeText = theme.onAccent,
        danger = theme.red,
    )

    /**
     * A data class of lambdas. loadAvatar gets the URL, the hidden ImageView and the fallback
     * letter TextView that avatar() creates.
     */
    data class Callbacks(
        /** Group room header tapped: the activity unfolds it and loads its chats if needed. */
        val onRoomClick: (ChatNativeApiClient.Room) -> Unit,
        val onRoomChatClick: (ChatNativeApiClient.Room, ChatNativeApiClient.RoomChat) -> Unit,
        val onDirectClick: (ChatNativeApiClient.Room) -> Unit,
        /** Opens (or starts) the direct conversation with the contact. */
        val onContactClick: (ChatContact) -> Unit,
        val onContactRemove: (ChatContact) -> Unit,
        val loadAvatar: (String, ImageView, TextView) -> Unit,
    )

    /**
     * One row of the rooms tree. key is unique across the tree and stable across rebuilds, so the
     * adapter can animate changes; every other field is compared to decide a rebind.
     */
    data class RoomsTreeItem(
        val key: String,
        val kind: Kind,
        val room: ChatNativeApiClient.Room? = null,
        val chat: ChatNativeApiClient.RoomChat? = null,
        val title: String = "",
        val expanded: Boolean = false,
        val active: Boolean = false,
        val chatCount: Int = -1,
    ) {
        // Picks the builder branch in roomsTreeRow. SECTION rows use only title, and the other
        // kinds read room and, for CHAT, chat.
        enum class Kind { SECTION, ROOM, CHAT, DIRECT }
    }

    /**
     * Flattens rooms into tree rows: group rooms first, each followed by its chats while unfolded,
     * then direct conversations. chatCount stays -1 for a room whose chats are not loaded yet.
     */
    fun roomsTreeItems(
        rooms: List<ChatNativeApiClient.Room>,
        chatsByRoomId: Map<Long, List<ChatNativeApiClient.RoomChat>>,
        expandedRoomIds: Set<Long>,
        activeRoomId: Long,
        activeRoomChatId: Long,
    ): List<RoomsTreeItem> {
        // Only roomType "direct" goes to the direct list; any other value, including an empty one,
        // is treated as a group room. Both lists keep the input order.
        val groups = rooms.filter { it.roomType != "direct" }
        val directs = rooms.filter { it.roomType == "direct" }
        val items = ArrayList<RoomsTreeItem>()
        // A header is added only when its list is non-empty, so an empty rooms list yields an
        // empty tree.
        if (groups.isNotEmpty()) items += RoomsTreeItem(key = "section:rooms", kind = RoomsTreeItem.Kind.SECTION, title = "КОМНАТЫ")
        groups.forEach { room ->
            val chats = chatsByRoomId[room.id]
            // Unfolding depends only on expandedRoomIds. A room id missing from chatsByRoomId
            // still yields chatCount -1, while a loaded empty list gives 0.
            val expanded = room.id in expandedRoomIds
            items += RoomsTreeItem(
                key = "room:${room.id}",
                kind = RoomsTreeItem.Kind.ROOM,
                room = room,
                expanded = expanded,
                active = room.id == activeRoomId,
                chatCount = chats?.size ?: -1,
            )
            // An unfolded room whose chats are not loaded gets no child rows. For example, room 7
            // unfolded with no map entry yields a single ROOM row with chatCount -1.
            if (expanded) {
                // A chat is active only when both its room id and its chat id match, so the same
                // chat id under another room stays unhighlighted.
                chats.orEmpty().forEach { chat ->
                    items += RoomsTreeItem(
                        key = "chat:${room.id}:${chat.id}",
                        kind = RoomsTreeItem.Kind.CHAT,
                        room = room,
                        chat = chat,
                        active = room.id == activeRoomId && chat.id == activeRoomChatId,
                    )
                }
            }
        }
        // Direct rooms have no children, so each one adds exactly one row after the group part.
        if (directs.isNotEmpty()) items += RoomsTreeItem(key = "section:direct", kind = RoomsTreeItem.Kind.SECTION, title = "ЛИЧНЫЕ СООБЩЕНИЯ")
        directs.forEach { room ->
            items += RoomsTreeItem(
                key = "direct:${room.id}",
                kind = RoomsTreeItem.Kind.DIRECT,
                room = room,
                active = room.id == activeRoomId,
            )
        }
        return items
    }

    /**
     * The rooms tree list. submit diffs by RoomsTreeItem.key, so unfolding a room only inserts its
     * chat rows instead of rebuilding the drawer.
     */
    class RoomsTreeAdapter(
        private val context: Context,
        private var palette: Palette,
        private val callbacks: Callbacks,
    ) : RecyclerView.Adapter<RoomsTreeAdapter.Holder>() {
        /**
         * Replaced as a whole on submit and never mutated in place, so the diff always compares
         * two fixed snapshots.
         */
        private var items: List<RoomsTreeItem> = emptyList()

        init {
            // Ids come from getItemId, which hashes each row's key.
            setHasStableIds(true)
        }

        /**
         * The old list is captured before the swap so the diff runs old against new. toList copies
         * next, so later changes to the caller's list cannot change what the adapter shows.
         */
        fun submit(next: List<RoomsTreeItem>) {
            val previous = items
            items = next.toList()
            DiffUtil.calculateDiff(RoomsTreeDiffCallback(previous, items)).dispatchUpdatesTo(this)
        }

        fun updatePalette(next: Palette) {
            // Palette equality is by value, so an unchanged theme costs no rebind.
            if (next == palette) return
            palette = next
            // Rebinding every position rebuilds each row with the new colours, since rows read the
            // palette only when built.
            notifyItemRangeChanged(0, items.size)
        }

        /**
         * The id is the String hash of the key widened to Long. A position outside the list gets
         * NO_ID.
         */
        override fun getItemId(position: Int): Long = items.getOrNull(position)?.key?.hashCode()?.toLong() ?: RecyclerView.NO_ID

        override fun getItemCount(): Int = items.size

        /**
         * There is a single view type. Each holder starts as an empty FrameLayout, and
         * onBindViewHolder fills it.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val container = FrameLayout(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            return Holder(container)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // An out-of-range position leaves the holder as it is.
            val item = items.getOrNull(position) ?: return
            // Without clearing, the new row would stack on top of the previous binding's row.
            holder.container.removeAllViews()
            // Rows carry their own layout params, which hold the row margins.
            holder.container.addView(roomsTreeRow(context, item, palette, callbacks))
        }

        override fun onViewRecycled(holder: Holder) {
            // Dropping the row on recycle frees its views, listeners and avatar request target
            // while the empty holder sits in the pool.
            holder.container.removeAllViews()
            super.onViewRecycled(holder)
        }

        class Holder(val container: FrameLayout) : RecyclerView.ViewHolder(container)
    }

    /**
     * Each call builds a new view. Row kinds get the FrameLayout params set in row(), while
     * SECTION headers get default params.
     */
    fun roomsTreeRow(context: Context, item: RoomsTreeItem, palette: Palette, callbacks: Callbacks): View {
        val room = item.room
        return when (item.kind) {
            RoomsTreeItem.Kind.SECTION -> TextView(context).apply {
                text = item.title
                textSize = 10f
                typeface = Typeface.DEFAULT_BOLD
                letterSpacing = 0.08f
                setTextColor(palette.textDim)
                setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 6))
            }
            // A room row is highlighted only while it is active and folded. Once unfolded, the
            // highlight moves to its active chat row: active room 5 unfolded with its active chat
            // shows the chat highlighted and the room plain.
            RoomsTreeItem.Kind.ROOM -> row(context, palette, item.active && !item.expanded, dp(context, 10)).apply {
                // With no room, the styled row stays empty and has no click listener.
                room ?: return@apply
                setOnClickListener { callbacks.onRoomClick(room) }
                addView(avatar(context, palette, room.avatarUrl, room.title, callbacks), LinearLayout.LayoutParams(dp(context, 38), dp(context, 38)).apply {
                    rightMargin = dp(context, 10)
                })
                // Once chats are loaded, even zero of them, the subtitle is the formatted chat
                // count. With chatCount -1 it falls back to room.meta.
                val subtitle = if (item.chatCount >= 0) {
                    context.getString(R.string.chat_room_subtitle_format, item.chatCount)
                } else {
                    room.meta
                }
                addView(titles(context, palette, room.title, subtitle, room.isSecret), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // Appended only when unread count is positive, before the chevron.
                badge(context, palette, room.unreadCount)?.let { addView(it) }
                addView(ImageView(context).apply {
                    // The chevron points down while unfolded and right while folded.
                    setImageResource(if (item.expanded) R.drawable.ic_chat_chevron_down_premium else R.drawable.ic_chat_chevron_right_premium)
                    imageTintList = ColorStateList.valueOf(palette.textMuted)
                    contentDescription = if (item.expanded) "Свернуть" else "Развернуть"
                }, LinearLayout.LayoutParams(dp(context, 22), dp(context, 22)).apply { leftMargin = dp(context, 6) })
            }
            // The 34 dp left padding, against 10 dp for other rows, indents chats under their
            // room.
            RoomsTreeItem.Kind.CHAT -> row(context, palette, item.active, dp(context, 34)).apply {
                val chat = item.chat
                // The click callback needs both the room and the chat; if either is missing, the
                // row stays empty and inert.
                if (room == null || chat == null) return@apply
                setOnClickListener { callbacks.onRoomChatClick(room, chat) }
                // Chat titles get a "# " prefix and never take the hidden suffix.
                addView(titles(context, palette, "# ${chat.title}", chat.description, false), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                badge(context, palette, chat.unreadCount)?.let { addView(it) }
            }
            // Direct rows always show room.meta and never the hidden suffix, even though
            // room.isSecret exists.
            RoomsTreeItem.Kind.DIRECT -> row(context, palette, item.active, dp(context, 10)).apply {
                room ?: return@apply
                setOnClickListener { callbacks.onDirectClick(room) }
                addView(avatar(context, palette, room.avatarUrl, room.title, callbacks), LinearLayout.LayoutParams(dp(context, 38), dp(context, 38)).apply {
                    rightMargin = dp(context, 10)
                })
                addView(titles(context, palette, room.title, room.meta, false), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                badge(context, palette, room.unreadCount)?.let { addView(it) }
            }
        }
    }

    /**
     * A contact row: tapping it opens the direct conversation, the trailing button removes the
     * contact. The adapter gives every row a fixed 64 dp slot.
     */
    fun contactListRow(context: Context, contact: ChatContact, palette: Palette, callbacks: Callbacks): View =
        row(context, palette, false, dp(context, 10)).apply {
            // Contact rows are never drawn as active.
            setOnClickListener { callbacks.onContactClick(contact) }
            addView(avatar(context, palette, contact.avatarUrl, contact.name, callbacks), LinearLayout.LayoutParams(dp(context, 38), dp(context, 38)).apply {
                rightMargin = dp(context, 10)
            })
            // The subtitle is a fixed call to action, not contact data.
            addView(titles(context, palette, contact.name, "Написать сообщение", false), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(ImageView(context).apply {
                setImageResource(R.drawable.ic_chat_contact_remove_premium)
                imageTintList = ColorStateList.valueOf(palette.danger)
                scaleType = ImageView.ScaleType.CENTER
                contentDescription = "Удалить контакт"
                // Radius 14 dp on a 34 dp button gives a near-circle outline.
                background = rounded(palette.chip, dp(context, 14), palette.rowBorder, dp(context, 1))
                // Being clickable with its own listener, the button takes the tap itself, so
                // removing a contact does not also fire onContactClick on the row.
                isClickable = true
                setOnClickListener { callbacks.onContactRemove(contact) }
            }, LinearLayout.LayoutParams(dp(context, 34), dp(context, 34)).apply { leftMargin = dp(context, 8) })
        }

    /**
     * This is the shared row shell. Only the left padding and the active flag differ between row
     * kinds.
     */
    private fun row(context: Context, palette: Palette, active: Boolean, leftPadding: Int): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Rows are at least 52 dp high, so rows with one line of text match the height of rows
        // with two.
        minimumHeight = dp(context, 52)
        setPadding(leftPadding, dp(context, 7), dp(context, 10), dp(context, 7))
        // Active rows use their own top-to-bottom gradient and border colour. All others use the
        // normal row pair.
        background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            if (active) intArrayOf(palette.activeRowTop, palette.activeRowBottom) else intArrayOf(palette.rowTop, palette.rowBottom),
        ).apply {
            cornerRadius = dp(context, 14).toFloat()
            setStroke(dp(context, 1), if (active) palette.activeRowBorder else palette.rowBorder)
        }
        isClickable = true
        isFocusable = true
        // These are FrameLayout params because rows are placed inside the adapter's FrameLayout
        // holder.
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(dp(context, 10), dp(context, 3), dp(context, 10), dp(context, 3))
        }
    }

    /**
     * Builds a title line, plus a subtitle line when it has text, each limited to one line with an
     * end ellipsis.
     */
    private fun titles(context: Context, palette: Palette, title: String, subtitle: String, secret: Boolean): LinearLayout =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply {
                // A secret room gets a suffix after its title rather than a separate marker view.
                text = if (secret) "$title · скрытая" else title
                textSize = 14f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(palette.textMain)
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                includeFontPadding = false
            })
            // A blank subtitle adds no second view, so the title alone is centred by the row's
            // gravity.
            if (subtitle.isNotBlank()) {
                addView(TextView(context).apply {
                    text = subtitle
                    textSize = 11.5f
                    setTextColor(palette.textMuted)
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    includeFontPadding = false
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(context, 3)
                })
            }
        }

    /**
     * Always shows a letter tile. When a URL is present, it stacks an invisible image above it and
     * hands both to loadAvatar.
     */
    private fun avatar(context: Context, palette: Palette, url: String, title: String, callbacks: Callbacks): FrameLayout =
        FrameLayout(context).apply {
            val fallback = TextView(context).apply {
                // This takes the first character of the trimmed title, upper-cased: " alice" gives
                // "A". A blank title gives "G".
                text = title.trim().take(1).uppercase().ifBlank { "G" }
                textSize = 14f
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                setTextColor(palette.textMuted)
                // The 19 dp radius is half of the 38 dp avatar size, which makes the tile round.
                background = rounded(palette.avatarBackground, dp(context, 19), palette.rowBorder, dp(context, 1))
            }
            addView(fallback, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            // With a blank URL, only the letter is shown and loadAvatar is never called.
            if (url.isNotBlank()) {
                // The image starts invisible over the letter; the loader decides which one shows.
                val image = ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    visibility = View.INVISIBLE
                }
                addView(image, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                callbacks.loadAvatar(url, image, fallback)
            }
        }

    private fun badge(context: Context, palette: Palette, count: Int): TextView? {
        // A zero or negative count produces no badge, and callers then add nothing.
        if (count <= 0) return null
        return TextView(context).apply {
            // Counts above 999 are capped before formatting, so 1500 is shown as 999.
            text = context.getString(R.string.chat_unread_badge_format, count.coerceAtMost(999))
            textSize = 10.5f
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            setTextColor(palette.badgeText)
            minWidth = dp(context, 20)
            setPadding(dp(context, 6), dp(context, 2), dp(context, 6), dp(context, 2))
            // A stroke width of 0 means rounded() adds no border, so the badge is a solid pill.
            background = rounded(palette.badgeBackground, dp(context, 10), palette.badgeBackground, 0)
        }
    }

    /**
     * Builds a filled rounded rectangle. A border is added only for a positive width.
     */
    private fun rounded(color: Int, radius: Int, stroke: Int, strokeWidth: Int): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius.toFloat()
        if (strokeWidth > 0) setStroke(strokeWidth, stroke)
    }

    /**
     * Converts dp to pixels and truncates toward zero: 10 dp at density 2.75 is 27.5, which gives
     * 27 px.
     */
    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density).toInt()
}
