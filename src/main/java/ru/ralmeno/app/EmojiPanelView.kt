package ru.ralmeno.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The media panel that takes the keyboard's place under the composer: emoji, GIFs (the built-in
 * library and "Мои GIF") and stickers (library, saved and personal packs). It only shows the
 * states the activity hands it through updateMediaStates; loading and sending stay outside.
 */
internal class EmojiPanelView(
    context: Context,
    private val palette: ChatThemePalette,
    initialTab: Tab,
    private val scope: CoroutineScope,
    private val gifPreviewCache: ChatBuiltInGifPreviewCache,
    private val stickerPreviewCache: ChatBuiltInStickerPreviewCache,
    private val callbacks: Callbacks,
) : LinearLayout(context) {
    enum class Tab { EMOJI, GIF, STICKERS }

    data class Callbacks(
        val onEmoji: (String) -> Unit,
        val onBackspace: () -> Unit,
        /** A tab was opened; the activity loads its library if it has not yet. */
        val onTabSelected: (Tab) -> Unit,
        val onBuiltInGif: (ChatGifLibraryItem) -> Unit,
        val onSavedGif: (ChatPersonalMediaItem) -> Unit,
        val onDeleteSavedGif: (ChatPersonalMediaItem) -> Unit,
        /** Built-in and saved stickers. */
        val onSticker: (ChatStickerLibraryItem) -> Unit,
        val onPersonalSticker: (ChatPersonalStickerItem) -> Unit,
        val onSelectStickerPack: (Long) -> Unit,
        val onRetry: (Tab) -> Unit,
        /** Personal packs: create one, manage the selected one, delete a sticker (long press). */
        val onNewStickerPack: () -> Unit = {},
        val onManageStickerPack: (ChatPersonalStickerPack) -> Unit = {},
        val onDeletePersonalSticker: (ChatPersonalStickerItem) -> Unit = {},
    )

    private enum class Section { BUILT_IN_GIF, SAVED_GIF, BUILT_IN_STICKERS, SAVED_STICKERS, PERSONAL_STICKERS }

    private var tab = initialTab
    private var gifSection = Section.BUILT_IN_GIF
    private var stickerSection = Section.BUILT_IN_STICKERS

    private var builtInGifState = ChatGifLibraryUiState.idle()
    private var builtInGifSendingMediaId: Long? = null
    private var savedGifState = ChatPersonalMediaLibraryUiState.idle()
    private var savedGifSendingMediaId: String? = null
    private var stickerState = ChatStickerLibraryUiState.idle()
    private var stickerSendingMediaId: Long? = null
    private var savedStickerState = ChatStickerLibraryUiState.idle()
    private var personalStickerState = ChatPersonalStickersUiState.idle()

    private val tabStrip = LinearLayout(context)
    private val sectionStrip = LinearLayout(context)
    private val content = FrameLayout(context)
    private val thumbJobs = HashMap<View, Job>()

    init {
        orientation = VERTICAL
        setBackgroundColor(palette.composerBackground)
        tabStrip.orientation = HORIZONTAL
        tabStrip.gravity = Gravity.CENTER_VERTICAL
        tabStrip.setPadding(dp(8), dp(6), dp(8), dp(4))
        addView(tabStrip, LayoutParams(LayoutParams.MATCH_PARENT, dp(46)))
        sectionStrip.orientation = HORIZONTAL
        sectionStrip.setPadding(dp(8), 0, dp(8), dp(4))
        addView(
            HorizontalScrollView(context).apply {
                isHorizontalScrollBarEnabled = false
                addView(sectionStrip)
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
        )
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        render()
    }

    /**
     * Takes the newest library states. Returns true when something the panel shows changed (the
     * visible page is rebuilt only when its own data changed), false when every state was already
     * shown.
     */
    fun updateMediaStates(
        builtInGifState: ChatGifLibraryUiState,
        builtInGifSendingMediaId: Long?,
        savedGifState: ChatPersonalMediaLibraryUiState,
        savedGifSendingMediaId: String?,
        stickerState: ChatStickerLibraryUiState,
        stickerSendingMediaId: Long?,
        savedStickerState: ChatStickerLibraryUiState,
        personalStickerState: ChatPersonalStickersUiState,
    ): Boolean {
        val changed = builtInGifState != this.builtInGifState ||
            builtInGifSendingMediaId != this.builtInGifSendingMediaId ||
            savedGifState != this.savedGifState ||
            savedGifSendingMediaId != this.savedGifSendingMediaId ||
            stickerState != this.stickerState ||
            stickerSendingMediaId != this.stickerSendingMediaId ||
            savedStickerState != this.savedStickerState ||
            personalStickerState != this.personalStickerState
        if (!changed) return false
        val visibleChanged = when (tab) {
            Tab.EMOJI -> false
            Tab.GIF -> if (gifSection == Section.SAVED_GIF) {
                savedGifState != this.savedGifState || savedGifSendingMediaId != this.savedGifSendingMediaId
            } else {
                builtInGifState != this.builtInGifState || builtInGifSendingMediaId != this.builtInGifSendingMediaId
            }
            Tab.STICKERS -> personalStickerState != this.personalStickerState || when (stickerSection) {
                Section.SAVED_STICKERS -> savedStickerState != this.savedStickerState
                Section.PERSONAL_STICKERS -> false
                else -> stickerState != this.stickerState || stickerSendingMediaId != this.stickerSendingMediaId
            }
        }
        this.builtInGifState = builtInGifState
        this.builtInGifSendingMediaId = builtInGifSendingMediaId
        this.savedGifState = savedGifState
        this.savedGifSendingMediaId = savedGifSendingMediaId
        this.stickerState = stickerState
        this.stickerSendingMediaId = stickerSendingMediaId
        this.savedStickerState = savedStickerState
        this.personalStickerState = personalStickerState
        // The emoji page does not depend on any library, and other pages are rebuilt only when what
        // they show changed, keeping the grid's scroll position.
        if (visibleChanged) {
            val scrollState = (content.getChildAt(0) as? RecyclerView)?.layoutManager?.onSaveInstanceState()
            renderContent()
            scrollState?.let { (content.getChildAt(0) as? RecyclerView)?.layoutManager?.onRestoreInstanceState(it) }
        }
        return true
    }

    fun selectTab(next: Tab) {
        if (next == tab) return
        tab = next
        render()
        callbacks.onTabSelected(next)
    }

    override fun onDetachedFromWindow() {
        cancelThumbJobs()
        super.onDetachedFromWindow()
    }

    private fun render() {
        tabStrip.removeAllViews()
        listOf(Tab.EMOJI to "Эмодзи", Tab.GIF to "GIF", Tab.STICKERS to "Стикеры").forEach { (entry, label) ->
            tabStrip.addView(chip(label, entry == tab) { selectTab(entry) }, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply {
                leftMargin = dp(3)
                rightMargin = dp(3)
            })
        }
        if (tab == Tab.EMOJI) {
            tabStrip.addView(
                ImageView(context).apply {
                    setImageResource(R.drawable.ic_chat_chevron_left_premium)
                    imageTintList = ColorStateList.valueOf(palette.iconTint)
                    scaleType = ImageView.ScaleType.CENTER
                    contentDescription = "Стереть"
                    background = rounded(palette.composerIconBackground, dp(14), palette.stroke)
                    setOnClickListener { callbacks.onBackspace() }
                },
                LayoutParams(dp(44), LayoutParams.MATCH_PARENT).apply { leftMargin = dp(3) },
            )
        }
        renderContent()
    }

    private fun renderContent() {
        cancelThumbJobs()
        content.removeAllViews()
        sectionStrip.removeAllViews()
        when (tab) {
            Tab.EMOJI -> content.addView(emojiGrid(), matchParent())
            Tab.GIF -> {
                addSection("Библиотека", gifSection == Section.BUILT_IN_GIF) { gifSection = Section.BUILT_IN_GIF; renderContent() }
                addSection("Мои GIF", gifSection == Section.SAVED_GIF) { gifSection = Section.SAVED_GIF; renderContent() }
                if (gifSection == Section.SAVED_GIF) {
                    content.addView(
                        ChatGifPickerView(
                            context,
                            palette.isLight,
                            savedGifState,
                            savedGifSendingMediaId,
                            callbacks.onSavedGif,
                            callbacks.onDeleteSavedGif,
                        ) { callbacks.onRetry(Tab.GIF) },
                        matchParent(),
                    )
                } else {
                    renderBuiltInGifs()
                }
            }
            Tab.STICKERS -> {
                addSection("Библиотека", stickerSection == Section.BUILT_IN_STICKERS) { stickerSection = Section.BUILT_IN_STICKERS; renderContent() }
                addSection("Сохранённые", stickerSection == Section.SAVED_STICKERS) { stickerSection = Section.SAVED_STICKERS; renderContent() }
                val selectedPack = personalStickerState.selectedPack
                personalStickerState.packs.forEach { pack ->
                    val selected = stickerSection == Section.PERSONAL_STICKERS && pack.id == selectedPack?.id
                    addSection(pack.name, selected) {
                        stickerSection = Section.PERSONAL_STICKERS
                        callbacks.onSelectStickerPack(pack.id)
                        renderContent()
                    }
                }
                if (stickerSection == Section.PERSONAL_STICKERS && selectedPack != null) {
                    addSection("Изменить пак", false) { callbacks.onManageStickerPack(selectedPack) }
                }
                addSection("＋ Пак", false) { callbacks.onNewStickerPack() }
                when (stickerSection) {
                    Section.SAVED_STICKERS -> renderStickerLibrary(savedStickerState, null, "Сохраняйте стикеры из меню сообщения — они появятся здесь")
                    Section.PERSONAL_STICKERS -> renderPersonalStickers()
                    else -> renderStickerLibrary(stickerState, stickerSendingMediaId, "Стикеров пока нет")
                }
            }
        }
    }

    private fun renderBuiltInGifs() {
        val state = builtInGifState
        if (state.items.isEmpty()) {
            content.addView(statusView(state.status.name, state.error, "GIF пока нет"), matchParent())
            return
        }
        val cells = state.items.map { item ->
            Cell(
                key = "gif:${item.id}",
                sending = item.id == builtInGifSendingMediaId,
                description = item.title,
                load = { w, h -> gifPreviewCache.loadPoster(item, w, h) },
                onClick = { callbacks.onBuiltInGif(item) },
            )
        }
        content.addView(grid(cells, columns = 3), matchParent())
    }

    private fun renderStickerLibrary(state: ChatStickerLibraryUiState, sendingId: Long?, emptyText: String) {
        if (state.items.isEmpty()) {
            content.addView(statusView(state.status.name, state.error, emptyText), matchParent())
            return
        }
        val cells = state.items.map { item ->
            Cell(
                key = "sticker:${item.id}",
                sending = item.id == sendingId,
                description = item.title,
                load = { w, h -> stickerPreviewCache.loadPreview(item, w, h) },
                onClick = { callbacks.onSticker(item) },
            )
        }
        content.addView(grid(cells, columns = 4), matchParent())
    }

    private fun renderPersonalStickers() {
        val state = personalStickerState
        val pack = state.selectedPack
        if (pack == null || pack.items.isEmpty()) {
            content.addView(
                statusView(state.status.name, state.error, if (pack == null) "Персональных паков пока нет" else "В паке пока нет стикеров"),
                matchParent(),
            )
            return
        }
        val cells = pack.items.sortedBy { it.sortOrder }.map { item ->
            Cell(
                key = "personal:${item.id}",
                sending = false,
                description = "Стикер",
                load = { w, h -> stickerPreviewCache.loadPreview(item.toStickerLibraryItem(), w, h) },
                onClick = { callbacks.onPersonalSticker(item) },
                onLongClick = { callbacks.onDeletePersonalSticker(item) },
            )
        }
        content.addView(grid(cells, columns = 4), matchParent())
    }

    /** One image cell of a GIF or sticker grid. */
    private class Cell(
        val key: String,
        val sending: Boolean,
        val description: String,
        val load: suspend (Int, Int) -> Bitmap?,
        val onClick: () -> Unit,
        val onLongClick: (() -> Unit)? = null,
    )

    private class CellHolder(val frame: FrameLayout, val image: ImageView, val progress: ProgressBar) : RecyclerView.ViewHolder(frame)

    private fun grid(cells: List<Cell>, columns: Int): RecyclerView = RecyclerView(context).apply {
        layoutManager = GridLayoutManager(context, columns)
        overScrollMode = OVER_SCROLL_NEVER
        itemAnimator = null
        setPadding(dp(6), 0, dp(6), dp(6))
        clipToPadding = false
        adapter = object : RecyclerView.Adapter<CellHolder>() {
            override fun getItemCount(): Int = cells.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CellHolder {
                val size = ((parent.width - dp(12)).coerceAtLeast(dp(columns * 60)) / columns)
                val frame = FrameLayout(parent.context).apply {
                    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size)
                    setPadding(dp(3), dp(3), dp(3), dp(3))
                }
                val image = ImageView(parent.context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    background = rounded(palette.composerInputBackground, dp(10), palette.stroke)
                    clipToOutline = true
                }
                val progress = ProgressBar(parent.context).apply {
                    indeterminateTintList = ColorStateList.valueOf(palette.accentSoft)
                }
                frame.addView(image, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                frame.addView(progress, FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER))
                return CellHolder(frame, image, progress)
            }

            override fun onBindViewHolder(holder: CellHolder, position: Int) {
                val cell = cells.getOrNull(position) ?: return
                holder.image.setImageDrawable(null)
                holder.image.tag = cell.key
                holder.image.contentDescription = cell.description
                holder.progress.visibility = if (cell.sending) View.VISIBLE else View.GONE
                // A cell that is being sent cannot be sent again until the send ends.
                holder.frame.alpha = if (cell.sending) 0.6f else 1f
                holder.frame.setOnClickListener { if (!cell.sending) cell.onClick() }
                holder.frame.setOnLongClickListener { cell.onLongClick?.invoke(); cell.onLongClick != null }
                thumbJobs.remove(holder.frame)?.cancel()
                val size = holder.frame.layoutParams?.height?.takeIf { it > 0 } ?: dp(96)
                thumbJobs[holder.frame] = scope.launch {
                    val bitmap = runCatching { cell.load(size, size) }.getOrNull()
                    // The holder may have been rebound to another cell while loading.
                    if (bitmap != null && holder.image.tag == cell.key) holder.image.setImageBitmap(bitmap)
                }
            }

            override fun onViewRecycled(holder: CellHolder) {
                thumbJobs.remove(holder.frame)?.cancel()
                holder.image.setImageDrawable(null)
            }
        }
    }

    private fun emojiGrid(): RecyclerView = RecyclerView(context).apply {
        layoutManager = GridLayoutManager(context, 8)
        overScrollMode = OVER_SCROLL_NEVER
        setPadding(dp(6), 0, dp(6), dp(6))
        clipToPadding = false
        adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount(): Int = EMOJI.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                object : RecyclerView.ViewHolder(TextView(parent.context).apply {
                    layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44))
                    textSize = 24f
                    gravity = Gravity.CENTER
                    includeFontPadding = false
                }) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val emoji = EMOJI.getOrNull(position) ?: return
                (holder.itemView as TextView).text = emoji
                holder.itemView.setOnClickListener { callbacks.onEmoji(emoji) }
            }
        }
    }

    private fun statusView(status: String, error: String, emptyText: String): View = LinearLayout(context).apply {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setPadding(dp(24), 0, dp(24), 0)
        when (status) {
            "IDLE", "LOADING" -> addView(ProgressBar(context).apply {
                indeterminateTintList = ColorStateList.valueOf(palette.accentSoft)
            }, LayoutParams(dp(30), dp(30)))
            "ERROR" -> {
                addView(message(errorText(error)))
                addView(
                    chip("Повторить", false) { callbacks.onRetry(tab) },
                    LayoutParams(LayoutParams.WRAP_CONTENT, dp(36)).apply { topMargin = dp(10) },
                )
            }
            else -> addView(message(emptyText))
        }
    }

    private fun message(value: String): TextView = TextView(context).apply {
        text = value
        textSize = 13f
        gravity = Gravity.CENTER
        setTextColor(palette.textMuted)
    }

    private fun errorText(error: String): String = when (error.trim()) {
        "auth_required", "owner_changed" -> "Войдите в аккаунт, чтобы открыть библиотеку"
        "network_error", "network_timeout" -> "Нет соединения. Проверьте интернет"
        else -> "Не удалось загрузить библиотеку"
    }

    private fun addSection(label: String, selected: Boolean, onClick: () -> Unit) {
        sectionStrip.addView(
            chip(label, selected, onClick).apply { setPadding(dp(12), 0, dp(12), 0) },
            LayoutParams(LayoutParams.WRAP_CONTENT, dp(30)).apply { rightMargin = dp(6) },
        )
    }

    private fun chip(label: String, selected: Boolean, onClick: () -> Unit): TextView = TextView(context).apply {
        text = label
        textSize = 12.5f
        maxLines = 1
        gravity = Gravity.CENTER
        typeface = Typeface.create("sans-serif-medium", if (selected) Typeface.BOLD else Typeface.NORMAL)
        setTextColor(if (selected) palette.textMain else palette.textMuted)
        background = rounded(
            if (selected) palette.composerActiveIconBackground else palette.composerIconBackground,
            dp(13),
            if (selected) palette.accent else palette.stroke,
        )
        isClickable = true
        setOnClickListener { onClick() }
    }

    private fun cancelThumbJobs() {
        thumbJobs.values.forEach { it.cancel() }
        thumbJobs.clear()
    }

    private fun matchParent() = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

    private fun rounded(color: Int, radius: Int, stroke: Int): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius.toFloat()
        setStroke(dp(1), stroke)
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt().coerceAtLeast(1)

    private companion object {
        val EMOJI: List<String> = (
            "😀 😃 😄 😁 😆 😅 😂 🤣 🙂 🙃 😉 😊 😇 🥰 😍 🤩 😘 😗 😚 😙 😋 😛 😜 🤪 😝 🤑 🤗 🤭 🤫 🤔 " +
                "🤐 🤨 😐 😑 😶 😏 😒 🙄 😬 😌 😔 😪 🤤 😴 😷 🤒 🤕 🤢 🤮 🥵 🥶 🥴 😵 🤯 🤠 🥳 😎 🤓 🧐 😕 " +
                "😟 🙁 😮 😯 😲 😳 🥺 😦 😧 😨 😰 😥 😢 😭 😱 😖 😣 😞 😓 😩 😫 🥱 😤 😡 😠 🤬 😈 👿 💀 💩 " +
                "🤡 👻 👽 🤖 😺 😸 😹 😻 😼 😽 🙀 😿 😾 🙈 🙉 🙊 💋 💌 💘 💝 💖 💗 💓 💞 💕 💟 ❣️ 💔 ❤️ 🧡 " +
                "💛 💚 💙 💜 🤎 🖤 🤍 💯 💢 💥 💫 💦 💨 💬 💤 👋 🤚 ✋ 🖖 👌 🤏 ✌️ 🤞 🤟 🤘 🤙 👈 👉 👆 👇 " +
                "☝️ 👍 👎 ✊ 👊 🤛 🤜 👏 🙌 👐 🤲 🤝 🙏 💪 👀 🔥 ✨ ⭐ 🌟 ⚡ 🎉 🎊 🎁 🏆 🥇 🎵 🎶 🎧 🎤 🎸 " +
                "🎹 🥁 🎷 🎺 🎻 📻 🎬 📷 📱 💻 ☕ 🍕 🍔 🍟 🍩 🍪 🍰 🍺 🍷 🥂 🌹 🌸 🌈 ☀️ 🌙 ❄️ ☔ 🚀 ✅ ❌"
            ).split(' ').filter { it.isNotBlank() }
    }
}
