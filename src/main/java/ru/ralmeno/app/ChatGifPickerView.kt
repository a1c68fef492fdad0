/*
 * Shows the user's saved GIF library as a two-column grid of preview cells, or as a full-screen
 * loading, error or empty message when there are no GIF items to show. The state, the in-flight
 * send id and the callbacks are fixed at construction, so render runs once from init and a changed
 * library needs a new view. GifAdapter filters the items by query text, and each GifHolder starts
 * a coroutine in viewScope that decodes a still video frame or loads an image through mediaLoader.
 * Detaching the view releases every holder, cancels the scope and clears the loader, in that
 * order.
 */
package ru.ralmeno.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ChatGifPickerView(
    context: Context,
    private val isLight: Boolean,
    private val state: ChatPersonalMediaLibraryUiState,
    private val sendingMediaId: String?,
    private val onSelect: (ChatPersonalMediaItem) -> Unit,
    private val onDelete: (ChatPersonalMediaItem) -> Unit,
    private val onRetry: () -> Unit
) : FrameLayout(context) {
    /**
     * SupervisorJob keeps one failed cell load from cancelling the other cells' jobs.
     * Main.immediate runs the UI updates after each decode on the main thread, without
     * redispatching when the caller is already there.
     */
    private val viewScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * One loader per picker with a 12 MiB budget (12,582,912 bytes). It resolves local files
     * against the personal media library root and is cleared on detach.
     */
    private val mediaLoader = ChatMediaImageLoader(
        memoryBudgetBytes = 12L * 1024L * 1024L,
        localMediaRoot = ChatPersonalMediaLibraryStore.rootDirectory(context)
    )
    /**
     * Set only when render builds the grid. It stays null for the centered status screens, so
     * updateQuery does nothing there.
     */
    private var adapter: GifAdapter? = null

    init {
        setBackgroundColor(Color.TRANSPARENT)
        // render reads only constructor values, so a single call at construction fully determines
        // the content.
        render()
    }

    fun updateQuery(rawQuery: String) {
        // Query filtering applies only to the GIF grid. It is a no-op before the grid exists or
        // when the library has no GIF items.
        adapter?.updateQuery(rawQuery)
    }

    private fun render() {
        // Clears existing children so a repeated call cannot stack two layouts.
        removeAllViews()
        // Only GIF-kind items are shown. A library holding only other kinds falls through to the
        // status screens, just like an empty one.
        val items = state.items.filter { it.kind == ChatPersonalMediaKind.GIF }
        // Items already on hand take priority over the status: the grid stays visible during a
        // refresh or after a failed refresh, with a thin strip above it.
        if (items.isNotEmpty()) {
            val content = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
            }
            when {
                // IDLE and LOADED add no strip, so only LOADING and ERROR push the grid down (by
                // 30dp or 34dp).
                state.status == ChatPersonalMediaLibraryUiState.Status.LOADING -> content.addView(
                    statusStrip("Обновляем мои GIF…", showProgress = true, retry = false),
                    LayoutParams(LayoutParams.MATCH_PARENT, dp(30))
                )
                state.status == ChatPersonalMediaLibraryUiState.Status.ERROR -> content.addView(
                    statusStrip(errorText(state.error), showProgress = false, retry = true),
                    LayoutParams(LayoutParams.MATCH_PARENT, dp(34))
                )
            }
            // Two columns, scrollbar hidden and no item animator, so a query change redraws the
            // cells without animating them.
            val recycler = RecyclerView(context).apply {
                layoutManager = GridLayoutManager(context, 2)
                setHasFixedSize(false)
                overScrollMode = OVER_SCROLL_IF_CONTENT_SCROLLS
                isVerticalScrollBarEnabled = false
                itemAnimator = null
            }
            val gifAdapter = GifAdapter(items)
            adapter = gifAdapter
            recycler.adapter = gifAdapter
            // Height 0 with weight 1 gives the grid all the vertical space left under the optional
            // strip.
            content.addView(
                recycler,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    1f
                )
            )
            addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            return
        }

        // The when covers all four statuses, so the picker always shows one centered message.
        // LOADED with no GIF items means the library is empty and shows a hint on how to save
        // GIFs.
        when (state.status) {
            ChatPersonalMediaLibraryUiState.Status.IDLE,
            ChatPersonalMediaLibraryUiState.Status.LOADING -> addView(
                centerState("Загружаем мои GIF…", showProgress = true, retry = false),
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            )
            ChatPersonalMediaLibraryUiState.Status.ERROR -> addView(
                centerState(errorText(state.error), showProgress = false, retry = true),
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            )
            ChatPersonalMediaLibraryUiState.Status.LOADED -> addView(
                centerState("Сохраняйте GIF из меню сообщения — они появятся здесь", showProgress = false, retry = false),
                LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            )
        }
    }

    /**
     * Compact one-line banner shown above a non-empty grid. The label takes the remaining width
     * with weight 1, and the optional retry text sits at the end at full strip height.
     */
    private fun statusStrip(
        text: String,
        showProgress: Boolean,
        retry: Boolean
    ): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(10), 0, dp(8), 0)
        // Stroke width is passed in raw pixels (1 px), not dp.
        background = rounded(
            color = if (isLight) Color.WHITE else Color.rgb(8, 15, 24),
            radius = dp(8),
            strokeColor = if (isLight) Color.rgb(215, 222, 232) else Color.rgb(24, 39, 58),
            strokeWidth = 1
        )
        if (showProgress) {
            addView(
                ProgressBar(context).apply { isIndeterminate = true },
                LinearLayout.LayoutParams(dp(20), dp(20)).apply { rightMargin = dp(7) }
            )
        }
        addView(
            TextView(context).apply {
                this.text = text
                textSize = 10.5f
                setTextColor(if (isLight) Color.rgb(93, 107, 122) else Color.rgb(166, 181, 201))
                maxLines = 1
            },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        )
        if (retry) {
            addView(
                TextView(context).apply {
                    this.text = "ПОВТОРИТЬ"
                    textSize = 10.2f
                    setTextColor(if (isLight) Color.rgb(47, 111, 155) else Color.rgb(101, 184, 255))
                    gravity = Gravity.CENTER
                    setPadding(dp(8), 0, dp(8), 0)
                    // Retry only reports the tap. Reloading and rebuilding the picker are left to
                    // the onRetry owner.
                    setOnClickListener { onRetry() }
                },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
            )
        }
    }

    /**
     * Full-size vertical layout for the empty, loading and error screens: an optional spinner, the
     * centered message, then an optional bordered retry button.
     */
    private fun centerState(
        text: String,
        showProgress: Boolean,
        retry: Boolean
    ): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setPadding(dp(20), dp(20), dp(20), dp(20))
        if (showProgress) {
            addView(
                ProgressBar(context).apply { isIndeterminate = true },
                LinearLayout.LayoutParams(dp(34), dp(34)).apply { bottomMargin = dp(10) }
            )
        }
        addView(
            TextView(context).apply {
                this.text = text
                textSize = 12f
                gravity = Gravity.CENTER
                setTextColor(if (isLight) Color.rgb(93, 107, 122) else Color.rgb(145, 162, 184))
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        )
        if (retry) {
            addView(
                TextView(context).apply {
                    this.text = "ПОВТОРИТЬ"
                    textSize = 11f
                    gravity = Gravity.CENTER
                    setTextColor(if (isLight) Color.rgb(49, 95, 125) else Color.WHITE)
                    background = rounded(
                        if (isLight) Color.rgb(220, 234, 245) else Color.rgb(10, 77, 133),
                        dp(10),
                        if (isLight) Color.rgb(141, 180, 209) else Color.rgb(57, 151, 236),
                        1
                    )
                    setPadding(dp(16), dp(8), dp(16), dp(8))
                    setOnClickListener { onRetry() }
                },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = dp(12)
                }
            )
        }
    }

    /**
     * Maps known error codes to user messages after trimming, so " auth_required " still matches.
     * Any other value, including an empty string, gets the generic load-failed text.
     */
    private fun errorText(error: String): String = when (error.trim()) {
        "auth_required" -> "Нужно снова войти в чат"
        "storage_unavailable" -> "Локальная библиотека GIF недоступна"
        "owner_changed" -> "Аккаунт чата изменился"
        "file_changed" -> "Один из сохранённых GIF повреждён"
        else -> "Не удалось загрузить GIF"
    }

    /**
     * Builds one grid cell. The order of the addView calls sets the z-order: image at the bottom,
     * then the load spinner, the caption strip at the bottom edge, the sending spinner, and the
     * format badge in the top-end corner.
     */
    private fun createCell(): CellViews {
        val root = FrameLayout(context).apply {
            background = rounded(
                color = if (isLight) Color.WHITE else Color.rgb(7, 14, 23),
                radius = dp(10),
                strokeColor = if (isLight) Color.rgb(215, 222, 232) else Color.rgb(22, 38, 57),
                strokeWidth = 1
            )
            // Clips the cropped image to the rounded background outline so its corners don't
            // overflow the border.
            clipToOutline = true
            isClickable = true
            isFocusable = true
            // Fixed 122dp height with 3dp margins on every side. Neighbouring cells therefore end
            // up 6dp apart.
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                dp(122)
            ).apply {
                setMargins(dp(3), dp(3), dp(3), dp(3))
            }
        }
        val image = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(if (isLight) Color.rgb(238, 244, 249) else Color.rgb(6, 12, 20))
        }
        root.addView(image, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        val progress = ProgressBar(context).apply {
            isIndeterminate = true
        }
        root.addView(
            progress,
            FrameLayout.LayoutParams(dp(30), dp(30), Gravity.CENTER)
        )
        val title = TextView(context).apply {
            textSize = 9.8f
            maxLines = 1
            gravity = Gravity.CENTER_VERTICAL
            setTextColor(Color.WHITE)
            setShadowLayer(4f, 0f, 1f, Color.BLACK)
            setPadding(dp(7), 0, dp(7), 0)
            // Semi-transparent dark backing plus a text shadow keep the white caption readable
            // over light frames.
            background = GradientDrawable().apply { setColor(0x88000000.toInt()) }
        }
        root.addView(
            title,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(24), Gravity.BOTTOM)
        )
        val sending = ProgressBar(context).apply {
            isIndeterminate = true
            // Shown by bind only on the item whose id equals sendingMediaId.
            visibility = View.GONE
        }
        root.addView(
            sending,
            FrameLayout.LayoutParams(dp(38), dp(38), Gravity.CENTER)
        )
        val formatBadge = TextView(context).apply {
            text = "MP4"
            textSize = 8.8f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            background = rounded(0x99000000.toInt(), dp(7), Color.TRANSPARENT, 0)
            setPadding(dp(6), dp(2), dp(6), dp(2))
            visibility = View.GONE
        }
        root.addView(
            formatBadge,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.END
            ).apply {
                topMargin = dp(6)
                rightMargin = dp(6)
            }
        )
        return CellViews(root, image, progress, title, sending, formatBadge)
    }

    /**
     * Holders are recycled before the scope is cancelled and the loader cleared. This stops
     * animations and frees preview bitmaps while the cells still reference them.
     */
    override fun onDetachedFromWindow() {
        adapter?.release()
        adapter = null
        viewScope.cancel()
        mediaLoader.clear()
        super.onDetachedFromWindow()
    }

    /**
     * Truncates rather than rounds. At density 2.75, dp(122) = 335.5 becomes 335 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun rounded(color: Int, radius: Int, strokeColor: Int, strokeWidth: Int) =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius.toFloat()
            // A zero width skips the stroke, which is how the format badge gets no border.
            if (strokeWidth > 0) setStroke(strokeWidth, strokeColor)
        }

    data class CellViews(
        val root: FrameLayout,
        val image: ImageView,
        val progress: ProgressBar,
        val title: TextView,
        val sending: ProgressBar,
        val formatBadge: TextView
    )

    /**
     * Keeps the full GIF list in source and shows the filtered visibleItems. The holders set
     * remembers every holder created, including pooled ones, so release can reach all of them.
     */
    private inner class GifAdapter(
        private val source: List<ChatPersonalMediaItem>
    ) : RecyclerView.Adapter<GifHolder>() {
        private var visibleItems: List<ChatPersonalMediaItem> = source
        private val holders = LinkedHashSet<GifHolder>()

        /**
         * Each new holder is tracked at creation. Holders are only removed from the set in
         * release, which empties it.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GifHolder =
            GifHolder(createCell()).also(holders::add)

        override fun getItemCount(): Int = visibleItems.size

        override fun onBindViewHolder(holder: GifHolder, position: Int) {
            holder.bind(visibleItems[position])
        }

        /**
         * Pooled holders drop their job, listeners and bitmap at once instead of keeping them
         * until the next bind.
         */
        override fun onViewRecycled(holder: GifHolder) {
            holder.recycle()
            super.onViewRecycled(holder)
        }

        /**
         * Attach and detach resume and pause animated drawables so scrolled-off cells don't keep
         * animating.
         */
        override fun onViewAttachedToWindow(holder: GifHolder) {
            holder.resumeAnimation()
            super.onViewAttachedToWindow(holder)
        }

        override fun onViewDetachedFromWindow(holder: GifHolder) {
            holder.pauseAnimation()
            super.onViewDetachedFromWindow(holder)
        }

        override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
            release()
            super.onDetachedFromRecyclerView(recyclerView)
        }

        fun release() {
            holders.forEach(GifHolder::recycle)
            holders.clear()
        }

        fun updateQuery(rawQuery: String) {
            // The query is trimmed and lowercased in the default locale. Matching is a substring
            // test on the lowercased title or on the id text. Example: "  Cat " becomes "cat",
            // which matches a title "Funny CAT".
            val query = rawQuery.trim().lowercase(Locale.getDefault())
            visibleItems = if (query.isBlank()) {
                source
            } else {
                source.filter { item ->
                    item.title.lowercase(Locale.getDefault()).contains(query) ||
                        item.id.toString().contains(query)
                }
            }
            // Filtering can remove or reorder any item, so the whole list is rebound.
            notifyDataSetChanged()
        }
    }

    inner class GifHolder(private val cell: CellViews) : RecyclerView.ViewHolder(cell.root) {
        private var job: Job? = null
        private var videoPreviewBitmap: Bitmap? = null
        /**
         * Identifies which item the cell currently shows. Load coroutines compare it after their
         * suspension and drop results for an item the cell no longer shows. recycle resets it to
         * empty.
         */
        private var boundId = ""

        fun bind(item: ChatPersonalMediaItem) {
            // Clears the previous item's job, drawable, bitmap and listeners first, so a reused
            // cell never shows stale content.
            recycle()
            boundId = item.id
            cell.title.text = item.title
            cell.image.contentDescription = item.title
            cell.progress.visibility = View.VISIBLE
            cell.sending.visibility = if (sendingMediaId == item.id) View.VISIBLE else View.GONE
            // While a send is in progress, every other cell is dimmed to 62% opacity and every
            // cell is disabled. The listeners below check sendingMediaId again before calling
            // onSelect or onDelete.
            cell.root.alpha = if (sendingMediaId != null && sendingMediaId != item.id) 0.62f else 1f
            cell.root.isEnabled = sendingMediaId == null
            cell.root.setOnClickListener { if (sendingMediaId == null) onSelect(item) }
            // Long press asks for deletion. It returns true, consuming the event even when no
            // callback ran.
            cell.root.setOnLongClickListener { if (sendingMediaId == null) onDelete(item); true }
            cell.formatBadge.visibility = if (item.isVideoGif) View.VISIBLE else View.GONE
            // Any video mime type other than video/webm is labelled MP4. The badge is shown only
            // when isVideoGif is set.
            cell.formatBadge.text = if (item.mimeType == "video/webm") "WEBM" else "MP4"
            // Video GIFs take a still frame decoded on the IO dispatcher. Everything else goes
            // through mediaLoader with animation allowed.
            job = viewScope.launch {
                if (item.isVideoGif) {
                    val preview = withContext(Dispatchers.IO) {
                        ChatPersonalMediaVideoPreview.decode(
                            File(item.filePath),
                            maxWidth = dp(180),
                            maxHeight = dp(122)
                        )
                    }
                    // The holder was rebound while decoding; the frame is no longer needed.
                    if (boundId != item.id) {
                        preview?.let { runCatching { it.recycle() } }
                        return@launch
                    }
                    cell.progress.visibility = View.GONE
                    if (preview != null) {
                        // The frame is stored so recycle can free it. This holder owns it, unlike
                        // images that come from the loader.
                        videoPreviewBitmap = preview
                        cell.image.setImageBitmap(preview)
                    } else {
                        cell.image.setImageDrawable(null)
                        // A failed decode leaves an empty cell with a placeholder tint. Its dark
                        // variant differs from the default cell background.
                        cell.image.setBackgroundColor(if (isLight) Color.rgb(238, 244, 249) else Color.rgb(10, 22, 34))
                    }
                    return@launch
                }
                val decoded = mediaLoader.loadImage(
                    rawUrl = item.previewUrl,
                    targetWidthPx = dp(180),
                    targetHeightPx = dp(122),
                    allowAnimated = true
                )
                // This result is discarded without touching the cell when the holder was rebound
                // or recycled during the load.
                if (boundId != item.id) return@launch
                cell.progress.visibility = View.GONE
                when (decoded) {
                    is ChatMediaImageLoader.DecodedImage.BitmapImage -> cell.image.setImageBitmap(decoded.bitmap)
                    is ChatMediaImageLoader.DecodedImage.DrawableImage -> {
                        cell.image.setImageDrawable(decoded.drawable)
                        (decoded.drawable as? Animatable)?.start()
                    }
                    null -> {
                        cell.image.setImageDrawable(null)
                        cell.image.setBackgroundColor(if (isLight) Color.rgb(238, 244, 249) else Color.rgb(10, 22, 34))
                    }
                }
            }
        }

        fun resumeAnimation() {
            (cell.image.drawable as? Animatable)?.start()
        }

        fun pauseAnimation() {
            (cell.image.drawable as? Animatable)?.stop()
        }

        /**
         * Cancels the load job first so a late result cannot write into the cell. The ImageView is
         * cleared before the preview bitmap is recycled, so it is never drawn after being freed.
         */
        fun recycle() {
            job?.cancel()
            job = null
            (cell.image.drawable as? Animatable)?.stop()
            cell.image.setImageDrawable(null)
            videoPreviewBitmap?.let { runCatching { it.recycle() } }
            videoPreviewBitmap = null
            cell.image.setBackgroundColor(if (isLight) Color.rgb(238, 244, 249) else Color.rgb(6, 12, 20))
            cell.progress.visibility = View.GONE
            cell.sending.visibility = View.GONE
            cell.formatBadge.visibility = View.GONE
            cell.root.setOnClickListener(null)
            cell.root.setOnLongClickListener(null)
            // Resetting the id makes any coroutine still past its suspension point discard its
            // result.
            boundId = ""
        }
    }
}
