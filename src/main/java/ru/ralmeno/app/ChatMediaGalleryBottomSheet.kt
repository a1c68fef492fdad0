/*
 * Builds a bottom sheet that shows a room chat's shared media in four tabs and loads it page by
 * page from the chat API. Choosing a tab clears the item list, swaps the layout manager and
 * adapter, and starts a fresh first-page load. Scrolling to the bottom requests the page before
 * the last item's id. Each load runs in a coroutine scope owned by the sheet. Before it touches
 * the shared item list, the counts or the tabs, it is checked against a request token and the
 * current category. The row adapters read that same list and bind thumbnails and link previews
 * asynchronously. Each image view's tag decides whether a late result still belongs to its row.
 */
package ru.ralmeno.app

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ru.ralmeno.app.ChatNativeApiClient.ChatMediaGalleryItem

/**
 * Narrows the loader's result to a still bitmap with animation disabled. A null result or any
 * non-bitmap kind gives null, so callers that need a plain Bitmap only have to handle null.
 */
internal suspend fun ChatMediaImageLoader.loadBitmap(
    rawUrl: String,
    targetWidthPx: Int,
    targetHeightPx: Int
): android.graphics.Bitmap? = (loadImage(
    rawUrl = rawUrl,
    targetWidthPx = targetWidthPx,
    targetHeightPx = targetHeightPx,
    allowAnimated = false,
    cacheRequest = null
) as? ChatMediaImageLoader.DecodedImage.BitmapImage)?.bitmap

/**
 * The media gallery of one room chat: photos, audio, files and links shared in it, one category
 * per tab, loaded page by page from messages_media.php. Tapping an item hands it to the caller,
 * which opens the viewer, the player or the browser.
 */
internal class ChatMediaGalleryBottomSheet(
    activity: Activity,
    scope: CoroutineScope,
    private val roomId: Long,
    private val roomChatId: Long,
    internal val imageLoader: ChatMediaImageLoader?,
    private val onItemClick: (ChatMediaGalleryItem) -> Unit,
) : ChatBottomSheetDialog(activity) {
    /**
     * key is the category name sent with the media request and label is the tab caption.
     * Declaration order is the left-to-right tab order, because renderTabs iterates values().
     */
    private enum class Category(val key: String, val label: String) {
        PHOTOS("photos", "Фото"),
        AUDIO("audio", "Аудио"),
        FILES("files", "Файлы"),
        LINKS("links", "Ссылки"),
    }

    /** A child of the caller's scope, cancelled on dismiss so no load outlives the sheet. */
    private val sheetScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))
    /**
     * Previews keyed by link URL, kept for the whole life of the sheet. Each new LinksListAdapter
     * gets this same map, so leaving the links tab and coming back does not refetch them.
     * bindLinkPreview adds entries only for previews that came back ok.
     */
    private val linkPreviewCache = HashMap<String, ChatNativeApiClient.LinkPreview>()
    private val tabs = LinearLayout(activity)
    private val content = FrameLayout(activity)
    private val status = TextView(activity)
    private val progress = ProgressBar(activity)
    private val recycler = RecyclerView(activity)
    private var category = Category.PHOTOS
    /**
     * Per-category totals from the last successful response; every successful page replaces them,
     * and they supply the number shown on each tab.
     */
    private var counts = ChatNativeApiClient.ChatMediaGalleryCounts()
    /**
     * The single backing list for whichever adapter is current. Adapters hold a reference to this
     * same list, so it is mutated in place (cleared on tab switch, appended per page) and never
     * replaced.
     */
    private val items = ArrayList<ChatMediaGalleryItem>()
    private var hasMore = false
    /**
     * loading blocks overlapping next-page requests and hasMore blocks requests past the end; a
     * reset load bypasses both.
     */
    private var loading = false
    private var loadJob: Job? = null
    /** Bumped per tab switch, so a page that arrives for the previous tab is dropped. */
    private var requestToken = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        containerLayout.addView(
            TextView(context).apply {
                text = "Медиа чата"
                textSize = 16f
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setTextColor(Color.WHITE)
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                leftMargin = dpInt(18)
                rightMargin = dpInt(18)
            },
        )
        tabs.orientation = LinearLayout.HORIZONTAL
        containerLayout.addView(tabs, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpInt(38)).apply {
            leftMargin = dpInt(12)
            rightMargin = dpInt(12)
            topMargin = dpInt(10)
            bottomMargin = dpInt(8)
        })
        recycler.overScrollMode = View.OVER_SCROLL_NEVER
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The next page is fetched once the end of the list comes into view.
                if (dy > 0 && !recyclerView.canScrollVertically(1)) loadPage(reset = false)
            }
        })
        content.addView(recycler, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        status.apply {
            textSize = 13f
            gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#A7A7B0"))
        }
        content.addView(status, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        content.addView(progress, FrameLayout.LayoutParams(dpInt(30), dpInt(30), Gravity.CENTER))
        // The content area has a fixed height of 62% of the screen, so the sheet keeps its size
        // while the list is empty, loading or full; a 2000 px tall screen gives 1240 px.
        val height = (activity.resources.displayMetrics.heightPixels * 0.62f).toInt()
        containerLayout.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height).apply {
            bottomMargin = dpInt(10)
        })
        setOnDismissListener {
            // Bumping the token makes any in-flight result fail its token check. Cancelling the
            // scope stops the page loads and image jobs launched in it.
            requestToken += 1L
            sheetScope.cancel()
        }
        // Opens on photos, which also builds the tabs and starts the first load.
        selectCategory(Category.PHOTOS)
    }

    /**
     * Rebuilds every tab view from scratch, so it has to run again whenever category or counts
     * change. A zero count hides the number, e.g. "Фото 12" versus plain "Фото".
     */
    private fun renderTabs() {
        tabs.removeAllViews()
        Category.values().forEach { entry ->
            val count = when (entry) {
                Category.PHOTOS -> counts.photos
                Category.AUDIO -> counts.audio
                Category.FILES -> counts.files
                Category.LINKS -> counts.links
            }
            val selected = entry == category
            tabs.addView(
                TextView(context).apply {
                    text = if (count > 0) "${entry.label} $count" else entry.label
                    textSize = 12.5f
                    typeface = Typeface.create("sans-serif-medium", if (selected) Typeface.BOLD else Typeface.NORMAL)
                    gravity = Gravity.CENTER
                    maxLines = 1
                    setTextColor(if (selected) Color.WHITE else Color.parseColor("#A7A7B0"))
                    background = GradientDrawable().apply {
                        cornerRadius = dp(12f)
                        setColor(if (selected) Color.parseColor("#0D263A") else Color.parseColor("#17171A"))
                        setStroke(dpInt(1), if (selected) Color.parseColor("#356384") else Color.parseColor("#2B2B31"))
                    }
                    // Tapping the tab that is already selected does nothing, so its loaded pages
                    // are kept.
                    setOnClickListener { if (entry != category) selectCategory(entry) }
                },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
                    leftMargin = dpInt(3)
                    rightMargin = dpInt(3)
                },
            )
        }
    }

    /**
     * The shared list is cleared before the new adapter is attached, since adapters read it
     * directly. Tab counts keep their last values until the next response replaces them.
     */
    private fun selectCategory(next: Category) {
        category = next
        renderTabs()
        items.clear()
        hasMore = false
        // Photos use a three-column grid; PhotosGridAdapter sizes each cell to a third of the list
        // width to match it.
        recycler.layoutManager = if (next == Category.PHOTOS) GridLayoutManager(context, 3) else LinearLayoutManager(context)
        recycler.adapter = when (next) {
            Category.PHOTOS -> PhotosGridAdapter(items)
            Category.LINKS -> LinksListAdapter(items, linkPreviewCache)
            else -> FilesListAdapter(items)
        }
        loadPage(reset = true)
    }

    /**
     * A reset bumps the token, cancels the previous job and fetches the first page with no
     * beforeId. A non-reset call fetches the page before the last loaded item's id, and is skipped
     * while a load is running or once hasMore is false.
     */
    private fun loadPage(reset: Boolean) {
        if (!reset && (loading || !hasMore)) return
        if (reset) {
            requestToken += 1L
            loadJob?.cancel()
        }
        val token = requestToken
        val requested = category
        val beforeId = if (reset) null else items.lastOrNull()?.id
        loading = true
        // The spinner only appears over an empty list; while further pages load it stays hidden
        // and the loaded items remain visible.
        progress.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        status.visibility = View.GONE
        loadJob = sheetScope.launch {
            val result = try {
                ChatNativeApiClient.messagesMedia(roomId, roomChatId, requested.key, beforeId)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Throwable) {
                ChatNativeApiClient.ChatMediaGalleryResult(ok = false, error = "network_error")
            }
            // A result is dropped if a tab switch or dismiss has bumped the token or the tab has
            // changed since the request. The newer load then owns the loading and progress state.
            if (token != requestToken || requested != category) return@launch
            loading = false
            progress.visibility = View.GONE
            // A failed page leaves the items and hasMore as they were and clears loading, so the
            // next scroll to the end retries the same page. The error text only appears when
            // nothing is shown.
            if (!result.ok) {
                if (items.isEmpty()) showStatus("Не удалось загрузить медиа")
                return@launch
            }
            counts = result.counts
            renderTabs()
            val start = items.size
            items.addAll(result.items)
            // An empty page ends paging even when the server reports more. Without this, the
            // scroll listener would keep requesting the same beforeId.
            hasMore = result.hasMore && result.items.isNotEmpty()
            // Only the appended range is announced: 30 loaded items plus a page of 20 inserts
            // positions 30 to 49, and existing cells are not rebound.
            recycler.adapter?.notifyItemRangeInserted(start, result.items.size)
            if (items.isEmpty()) showStatus(emptyText(requested))
        }
    }

    private fun showStatus(text: String) {
        status.text = text
        status.visibility = View.VISIBLE
    }

    private fun emptyText(category: Category): String = when (category) {
        Category.PHOTOS -> "В этом чате пока нет фото и видео"
        Category.AUDIO -> "В этом чате пока нет аудио"
        Category.FILES -> "В этом чате пока нет файлов"
        Category.LINKS -> "В этом чате пока нет ссылок"
    }

    /** A YouTube link gets the video's own thumbnail while its page preview loads. */
    private fun youTubeThumbUrl(url: String): String? {
        // Captures the video id that follows watch?v= (also when v= comes after other query
        // parameters), shorts/, embed/ or youtu.be/, and needs at least six id characters. Any
        // other URL gives null.
        val match = Regex("(?:youtube\\.com/(?:watch\\?(?:.*&)?v=|shorts/|embed/)|youtu\\.be/)([A-Za-z0-9_-]{6,})").find(url)
            ?: return null
        return "https://img.youtube.com/vi/${match.groupValues[1]}/hqdefault.jpg"
    }

    /**
     * Grid cells for photos and videos. Each bind blanks the cell and launches an async thumbnail
     * load in the sheet scope.
     */
    inner class PhotosGridAdapter(
        private val entries: List<ChatMediaGalleryItem>,
    ) : RecyclerView.Adapter<PhotosGridAdapter.Holder>() {
        inner class Holder(frame: FrameLayout, val image: ImageView, val videoBadge: TextView) : RecyclerView.ViewHolder(frame)

        override fun getItemCount(): Int = entries.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            // Cells are square, a third of the list width. If the list is not measured yet (width
            // 0), a 110 dp fallback is used. A 1080 px wide list gives 360 px cells.
            val size = parent.width.takeIf { it > 0 }?.div(3) ?: dpInt(110)
            val frame = FrameLayout(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size)
                setPadding(dpInt(1), dpInt(1), dpInt(1), dpInt(1))
            }
            val image = ImageView(parent.context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundColor(Color.parseColor("#17171A"))
            }
            val badge = TextView(parent.context).apply {
                text = "▶"
                textSize = 12f
                setTextColor(Color.WHITE)
                setPadding(dpInt(6), dpInt(2), dpInt(6), dpInt(2))
                background = GradientDrawable().apply {
                    cornerRadius = dp(8f)
                    setColor(Color.argb(150, 0, 0, 0))
                }
            }
            frame.addView(image, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            frame.addView(badge, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.BOTTOM).apply {
                rightMargin = dpInt(5)
                bottomMargin = dpInt(5)
            })
            return Holder(frame, image, badge)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = entries.getOrNull(position) ?: return
            // An item counts as a video by its media type or by a video/ MIME type. This decides
            // both the badge and whether a frame preview is tried.
            val isVideo = item.mediaType.equals("video", ignoreCase = true) || item.mimeType.startsWith("video/")
            // Falls back to the full media URL when the item has no thumbnail URL.
            val thumbUrl = item.thumbUrl.ifBlank { item.url }
            holder.videoBadge.visibility = if (isVideo) View.VISIBLE else View.GONE
            // The tag is what the async binder checks, so a recycled cell never shows an old image.
            holder.image.tag = thumbUrl
            holder.image.setImageDrawable(null)
            holder.itemView.setOnClickListener { onItemClick(item) }
            // With no loader or no URL, the cell stays blank but is still clickable.
            if (imageLoader == null || thumbUrl.isBlank()) return
            // The image is decoded at the cell's height. It falls back to 110 dp when the height
            // is not a positive pixel size, such as the negative MATCH_PARENT or WRAP_CONTENT
            // constants.
            val thumbSize = holder.itemView.layoutParams?.height?.takeIf { it > 0 } ?: dpInt(110)
            sheetScope.launch {
                bindPhotoThumbnail(isVideo, thumbUrl, this@ChatMediaGalleryBottomSheet, thumbSize, holder, position)
            }
        }
    }

    /**
     * Link rows: the text comes from the item right away, and the preview title, description and
     * image are filled in later from the shared cache or a fresh fetch.
     */
    inner class LinksListAdapter(
        private val entries: List<ChatMediaGalleryItem>,
        internal val linkPreviewCache: MutableMap<String, ChatNativeApiClient.LinkPreview>,
    ) : RecyclerView.Adapter<LinksListAdapter.Holder>() {
        inner class Holder(
            row: LinearLayout,
            val previewImage: ImageView,
            val titleView: TextView,
            val descView: TextView,
            val urlView: TextView,
        ) : RecyclerView.ViewHolder(row)

        override fun getItemCount(): Int = entries.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val row = LinearLayout(parent.context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dpInt(16), dpInt(8), dpInt(16), dpInt(8))
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            val image = ImageView(parent.context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                visibility = View.GONE
            }
            val texts = LinearLayout(parent.context).apply { orientation = LinearLayout.VERTICAL }
            val title = galleryText(parent, 14f, "#FFFFFF", 2)
            val desc = galleryText(parent, 12f, "#A7A7B0", 2)
            val url = galleryText(parent, 11f, "#87B3D3", 1)
            texts.addView(title)
            texts.addView(desc)
            texts.addView(url)
            row.addView(image, LinearLayout.LayoutParams(dpInt(64), dpInt(64)).apply { rightMargin = dpInt(10) })
            row.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            return Holder(row, image, title, desc, url)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = entries.getOrNull(position) ?: return
            val url = item.linkUrl.ifBlank { item.url }
            // The image view's tag holds the row's URL. bindLinkPreview and bindLinkThumbnail
            // compare against it, so a recycled row ignores results meant for its previous link.
            holder.previewImage.tag = url
            holder.previewImage.setImageDrawable(null)
            holder.previewImage.visibility = View.GONE
            holder.titleView.text = item.title.ifBlank { url.substringAfter("://").substringBefore('/') }
            holder.descView.text = item.snippet
            holder.descView.visibility = if (item.snippet.isBlank()) View.GONE else View.VISIBLE
            holder.urlView.text = url
            holder.itemView.setOnClickListener { onItemClick(item) }
            if (url.isBlank()) return
            // The cache is read before launching; a cached preview skips the network, and only its
            // image still has to load.
            val cached = linkPreviewCache[url]
            val ytThumbUrl = youTubeThumbUrl(url)
            sheetScope.launch {
                if (cached == null) {
                    bindLinkPreview(this@ChatMediaGalleryBottomSheet, holder, url, ytThumbUrl)
                    return@launch
                }
                if (cached.title.isNotBlank()) holder.titleView.text = cached.title
                if (cached.description.isNotBlank()) {
                    holder.descView.text = cached.description
                    holder.descView.visibility = View.VISIBLE
                }
                // The page's own image wins; the YouTube thumbnail is used only when the preview
                // has no image.
                val targetImg = cached.image.ifBlank { ytThumbUrl.orEmpty() }
                if (targetImg.isNotBlank() && imageLoader != null) bindLinkThumbnail(targetImg, holder, url)
            }
        }
    }

    /** Audio and files: a plain row with name, size or duration, author and date. */
    inner class FilesListAdapter(
        private val entries: List<ChatMediaGalleryItem>,
    ) : RecyclerView.Adapter<FilesListAdapter.Holder>() {
        inner class Holder(row: LinearLayout, val titleView: TextView, val metaView: TextView) : RecyclerView.ViewHolder(row)

        override fun getItemCount(): Int = entries.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val row = LinearLayout(parent.context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dpInt(16), dpInt(10), dpInt(16), dpInt(10))
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            val title = galleryText(parent, 14f, "#FFFFFF", 1)
            val meta = galleryText(parent, 11.5f, "#A7A7B0", 1)
            row.addView(title)
            row.addView(meta)
            return Holder(row, title, meta)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = entries.getOrNull(position) ?: return
            // The icon follows the current tab, not the item. That holds because a tab switch
            // replaces this adapter and clears the list.
            val icon = if (category == Category.AUDIO) "♪ " else "📄 "
            // Without a title, the file name comes from the last path segment with the query
            // dropped, e.g. .../docs/report.pdf?x=1 gives report.pdf.
            holder.titleView.text = icon + item.title.ifBlank { item.url.substringBefore('?').substringAfterLast('/') }
            // Duration is preferred over file size. Blank parts are dropped so no separator is
            // doubled or left dangling: a size, an empty author and a date give "size · date".
            holder.metaView.text = listOf(
                item.durationFormatted.ifBlank { item.fileSizeFormatted },
                item.author,
                item.dateStr,
            ).filter { it.isNotBlank() }.joinToString(" · ")
            holder.itemView.setOnClickListener { onItemClick(item) }
        }
    }

    /**
     * Shared text style for the rows: one colour, a line cap, and an ellipsis at the end when the
     * text overflows.
     */
    private fun galleryText(parent: ViewGroup, size: Float, color: String, lines: Int): TextView = TextView(parent.context).apply {
        textSize = size
        setTextColor(Color.parseColor(color))
        maxLines = lines
        ellipsize = TextUtils.TruncateAt.END
    }
}
