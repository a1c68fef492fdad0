/*
 * Shows local tracks as rounded cards in a RecyclerView, building each row in code and binding it
 * from a privately held list. While attached, the adapter subscribes to the shared playback state
 * and to the cover download listeners. A playback change refreshes only the rows of the old and
 * new playing URI with a payload, and may scroll the playing row to the center. A finished cover
 * download refreshes rows without their own cover whose cleaned artist and title match.
 * submitItems swaps the list and dispatches a DiffUtil result keyed by URI, while clicks go back
 * through the constructor callbacks.
 */
package ru.ralmeno.app

import android.graphics.Color
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import java.io.File

/**
 * currentUri and currentPlaying seed the playback state, so rows are marked correctly before the
 * first observer event arrives.
 */
internal class LocalTracksAdapter(
    initialItems: List<LocalTrack>,
    currentUri: String?,
    currentPlaying: Boolean,
    private val onTrackMenu: (LocalTrack) -> Unit,
    private val onToggleFavorite: (LocalTrack) -> Unit,
    private val onClick: (LocalTrack, Int) -> Boolean
) : RecyclerView.Adapter<LocalTracksAdapter.VH>() {

    private companion object {
        /**
         * Payload tags sent with notifyItemChanged and matched in the payload overload of
         * onBindViewHolder, so only part of a row is rebound.
         */
        const val PAYLOAD_PLAYBACK_STATE = "payload_playback_state"
        const val PAYLOAD_COVER_UPDATE = "payload_cover_update"
    }

    /**
     * Set only between onAttachedToRecyclerView and onDetachedFromRecyclerView; the scroll and
     * notify paths return early while it is null.
     */
    private var attachedRecyclerView: RecyclerView? = null

    /**
     * Always a private copy that submitItems replaces whole and never changes in place, so the
     * snapshots taken in posted code stay consistent.
     */
    private var items: List<LocalTrack> = initialItems.toList()

    /**
     * Compared against uri.toString() of each item to find the current row.
     */
    private var playingUri: String? = currentUri
    private var isPlayingNow: Boolean = currentPlaying

    /**
     * The new state is stored even when nothing is attached, so later binds show it. Example: A
     * plays and B starts, so rows A and B are refreshed and the list scrolls. Pausing B refreshes
     * only B with no scroll. Resuming B scrolls again, because oldPlaying was false and
     * isPlayingNow is true.
     */
    private val playbackObserver: (LocalMusicPlaybackState.State) -> Unit = { state ->
        val oldUri = playingUri; val oldPlaying = isPlayingNow
        playingUri = state.uri; isPlayingNow = state.isPlaying
        if (oldUri != playingUri || oldPlaying != isPlayingNow) {
            attachedRecyclerView?.let { rv ->
                Runnable { // Используем Runnable для вызова через post
                    // A posted runnable can run after detach, so it does nothing once the adapter
                    // has lost its RecyclerView.
                    if (attachedRecyclerView == null) return@Runnable // Проверяем, не откреплен ли адаптер

                    val currentItemSnapshot = items // Делаем снапшот для безопасности
                    val indexesToUpdate = mutableSetOf<Int>()
                    // indexOfFirst gives -1 for an absent URI, which takeIf drops; the set merges
                    // the index when the old and new URI are the same, as on pause or resume.
                    oldUri?.let { prevUri -> currentItemSnapshot.indexOfFirst { it.uri.toString() == prevUri }.takeIf { it >= 0 }?.let { indexesToUpdate.add(it) } }
                    playingUri?.let { newUri -> currentItemSnapshot.indexOfFirst { it.uri.toString() == newUri }.takeIf { it >= 0 }?.let { indexesToUpdate.add(it) } }

                    indexesToUpdate.forEach { targetIdx ->
                        if (targetIdx >= 0 && targetIdx < currentItemSnapshot.size) {
                            // The payload routes to updatePlaybackState instead of a full bind, so
                            // title, favorite and cover are not reloaded.
                            notifyItemChanged(targetIdx, PAYLOAD_PLAYBACK_STATE)
                        }
                    }
                    if (playingUri != null && (oldUri != playingUri || (!oldPlaying && isPlayingNow))) {
                        scrollToPlayingItemCenter(smooth = true)
                    }
                }.let { updateAction ->
                    if (rv.isComputingLayout) {
                        // RecyclerView rejects change notifications made during a layout pass, so
                        // in that case the update is deferred to the next message-loop turn.
                        rv.post(updateAction)
                    } else {
                        updateAction.run()
                    }
                }
            }
        }
    }

    // Обновляет обложки треков без своей обложки, когда для них скачана обложка из сети
    private val coverDownloadedListener: (String, String, File) -> Unit = { artist, title, _ ->
        val downloadedQuery = OnlineCoverFetcher.cleanQuery(artist, title)
        if (downloadedQuery.isNotBlank()) {
            // Only rows with a blank coverUri are checked, and each uses the same cleanQuery on
            // displayArtist and title as the download, so equal strings mean the same cover.
            attachedRecyclerView?.let { rv ->
                rv.post {
                    // Ещё одна проверка, чтобы убедиться, что RecyclerView не находится в процессе вычисления
                    if (rv.isComputingLayout) return@post

                    // Read once so that a submitItems running alongside cannot mix two lists
                    // inside this loop.
                    val currentItemSnapshot = items
                    currentItemSnapshot.forEachIndexed { index, track ->
                        if (track.coverUri.isBlank()) {
                            val trackQuery = OnlineCoverFetcher.cleanQuery(track.displayArtist, track.title)
                            if (trackQuery == downloadedQuery) {
                                notifyItemChanged(index, PAYLOAD_COVER_UPDATE)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * PREVENT_WHEN_EMPTY makes RecyclerView keep a saved scroll position until the adapter has
     * items.
     */
    init {
        // Восстановление состояния скролла откладывается, пока список пуст
        setStateRestorationPolicy(StateRestorationPolicy.PREVENT_WHEN_EMPTY)
    }

    /**
     * Stopping the equalizer keeps a recycled view from showing a running animation when it is
     * reused for another track.
     */
    override fun onViewRecycled(holder: VH) {
        // Только очищаем анимацию, больше ничего не трогаем
        holder.unbind()
        super.onViewRecycled(holder)
    }

    /**
     * Returns the adapter's own immutable copy, so it is safe to read but reflects only the last
     * submitItems.
     */
    fun getCurrentItems(): List<LocalTrack> {
        return items
    }

    /**
     * The diff runs on the calling thread. items is assigned before dispatchUpdatesTo so that
     * binds triggered by the dispatch read the new list. onComplete runs right after dispatch,
     * before any relayout.
     */
    fun submitItems(nextItems: List<LocalTrack>, onComplete: (() -> Unit)? = null) {
        val oldItems = items
        val newItemsCopy = nextItems.toList() // Безопасная копия

        val diffCallback = object : DiffUtil.Callback() {
            override fun getOldListSize() = oldItems.size
            override fun getNewListSize() = newItemsCopy.size
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // Identity is the URI alone; a track whose URI changed counts as a removal plus an
                // insertion.
                return oldItems[oldItemPosition].uri == newItemsCopy[newItemPosition].uri
            }

            // Only the listed fields count as content; a change elsewhere leaves the row unbound.
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val oldItem = oldItems[oldItemPosition]
                val newItem = newItemsCopy[newItemPosition]
                return oldItem.uri == newItem.uri &&
                        oldItem.title == newItem.title &&
                        oldItem.artist == newItem.artist &&
                        oldItem.durationMs == newItem.durationMs &&
                        oldItem.isFavorite == newItem.isFavorite &&
                        oldItem.modifiedMs == newItem.modifiedMs &&
                        oldItem.coverUri == newItem.coverUri
            }
        }

        items = newItemsCopy // Обновляем список *перед* применением изменений

        val diffResult = DiffUtil.calculateDiff(diffCallback)
        diffResult.dispatchUpdatesTo(this)

        onComplete?.invoke()
    }

    /**
     * Returns silently when detached, when nothing is playing or when the playing URI is not in
     * the list; the scroll itself is posted so it runs after pending layout.
     */
    fun scrollToPlayingItemCenter(smooth: Boolean = true) {
        val rv = attachedRecyclerView ?: return
        val currentPlayingUri = playingUri ?: return
        val targetIndex = items.indexOfFirst { it.uri.toString() == currentPlayingUri }
        if (targetIndex < 0) return

        // Выполняем скролл после того, как RecyclerView готов.
        rv.post {
            // Any layout manager other than LinearLayoutManager makes this a no-op.
            val layoutManager = rv.layoutManager as? LinearLayoutManager ?: return@post
            val recyclerViewHeight = rv.height

            // A height of zero means the view is not laid out yet, so the row is simply put at the
            // top.
            if (recyclerViewHeight <= 0) {
                layoutManager.scrollToPositionWithOffset(targetIndex, 0)
                return@post
            }

            if (smooth) {
                val smoothScroller = object : LinearSmoothScroller(rv.context) {
                    // Centers the row instead of snapping an edge. Example: box 0..1000 and view
                    // 1200..1264 give 500 - 1232 = -732, moving the row up so its center lands at
                    // 500.
                    override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int {
                        val boxCenter = boxStart + (boxEnd - boxStart) / 2
                        val viewCenter = viewStart + (viewEnd - viewStart) / 2
                        return boxCenter - viewCenter
                    }

                    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                        // Milliseconds per pixel: at 480 dpi this is about 0.167 ms, so 1000 px
                        // takes about 167 ms.
                        return 80f / displayMetrics.densityDpi
                    }
                }
                smoothScroller.targetPosition = targetIndex
                layoutManager.startSmoothScroll(smoothScroller)
            } else {
                // Assumes a row height of 64 dp. At density 3 that is 192 px, so a 1000 px list
                // gives offset (1000 - 192) / 2 = 404; coerceAtLeast stops a negative offset when
                // the row is taller than the list.
                val itemHeightPx = (64 * rv.resources.displayMetrics.density).toInt()
                val offset = ((recyclerViewHeight - itemHeightPx) / 2).coerceAtLeast(0)
                layoutManager.scrollToPositionWithOffset(targetIndex, offset)
            }
        }
    }

    // --- ЖИЗНЕННЫЙ ЦИКЛ ---

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // Each attach registers both listeners again; onDetachedFromRecyclerView removes them
        // through unregisterStaticListeners.
        super.onAttachedToRecyclerView(recyclerView)
        attachedRecyclerView = recyclerView
        LocalMusicPlaybackState.observe(playbackObserver)
        // Регистрация слушателя загрузки обложек
        OnlineCoverFetcher.onCoverDownloadedListeners.add(coverDownloadedListener)
    }

    /**
     * Public so an owner can drop the static registrations before detach happens; calling it twice
     * just removes nothing the second time.
     */
    fun unregisterStaticListeners() {
        OnlineCoverFetcher.onCoverDownloadedListeners.remove(coverDownloadedListener)
        LocalMusicPlaybackState.remove(playbackObserver)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        unregisterStaticListeners()
        attachedRecyclerView = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * The row comes from the shared track-row builder with a placeholder track and empty
     * callbacks; real texts arrive in bind and real listeners in the VH init block.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val context = parent.context
        val rowBottomSpacingPx = dpInt(context, 7)
        val coverRadius = dpInt(context, 5)
        val actionRadius = dpInt(context, 5)

        val itemRoot = FrameLayout(context).apply {
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
        }

        val equalizer = NewTracksEqualizerBarsView(context).apply { TrackCardUi.applyEqualizerBaseVisibility(this) }
        // Placeholder values only satisfy the builder; bind overwrites every visible text before
        // the row is shown.
        val dummyTrack = Track(0L, "", "", "", "", "", "", "", "", 0, false, 0)

        val baseViews = mainActivityCreateTrackRowBase(
            context = context, track = dummyTrack, equalizer = equalizer,
            metrics = mainActivityTrackRowLayoutMetrics(context).copy(
                equalizerGapPx = 0, favoriteButtonWidthPx = dpInt(context, 36),
                favoriteButtonHeightPx = dpInt(context, 36)
            ),
            cardBackground = roundedDrawable(Color.rgb(18, 20, 26), dpInt(context, 10), Color.argb(28, 255, 255, 255), dpInt(context, 1)),
            coverBackground = roundedDrawable(Color.rgb(24, 27, 33), coverRadius, Color.rgb(38, 42, 50), dpInt(context, 1)),
            favoriteButtonBackground = roundedDrawable(Color.TRANSPARENT, actionRadius),
            genreColor = Color.rgb(130, 138, 155), titleColor = Color.rgb(248, 250, 252),
            artistColor = Color.rgb(186, 164, 255), favoriteCountColor = Color.rgb(104, 109, 122),
            favoriteActiveColor = Color.rgb(235, 238, 246), favoriteInactiveColor = Color.rgb(112, 118, 132),
            onCardClick = { }, onFavoriteClick = { }, applyPressScale = { }
        )

        val menuButton = Button(context).apply {
            text = "⋮"; textSize = 18f; includeFontPadding = false; minWidth = 0; minHeight = 0
            setPadding(0, 0, 0, dpInt(context, 2)); stateListAnimator = null
            setTextColor(Color.rgb(214, 218, 228))
            background = roundedDrawable(Color.TRANSPARENT, actionRadius)
            contentDescription = "Меню трека"
            isClickable = true; isFocusable = true
        }
        // The menu button is added as the last child of the card, 36 by 44 dp.
        baseViews.card.addView(menuButton, LinearLayout.LayoutParams(dpInt(context, 36), dpInt(context, 44)))
        // The bottom margin provides the gap between cards.
        itemRoot.addView(baseViews.card, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply { bottomMargin = rowBottomSpacingPx })

        return VH(itemRoot, baseViews, equalizer, menuButton)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val track = items[position]
        holder.bind(track)
    }
    /**
     * Several payloads may arrive merged in one list, and each known one is applied, so a PLAYBACK
     * and a COVER payload together run both updates. An empty list, or one with only unknown
     * payloads, falls back to super, which calls the full bind.
     */
    override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
        // Если нет никаких payload-ов, то полная привязка
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            val item = items[position]
            var partialBindHandled = false // Флаг, что хотя бы одно частичное обновление выполнено

            for (payload in payloads) {
                if (payload == PAYLOAD_PLAYBACK_STATE) {
                    holder.updatePlaybackState(item)
                    partialBindHandled = true
                } else if (payload == PAYLOAD_COVER_UPDATE) {
                    holder.updateCover(item)
                    partialBindHandled = true
                }
            }

            // Если ни один из нуждающихся в обработке payload-ов не был обнаружен,
            // то делаем полную привязку.
            if (!partialBindHandled) {
                super.onBindViewHolder(holder, position, payloads)
            }
        }
    }



    override fun getItemCount(): Int = items.size

    inner class VH(
        private val container: FrameLayout,
        private val baseViews: TrackCardUi.TrackCardBaseViews,
        private val equalizer: NewTracksEqualizerBarsView,
        private val menuButton: Button
    ) : RecyclerView.ViewHolder(container) {
        /**
         * Held so the click listeners set once in init act on the currently bound track; clicks
         * before the first bind are ignored.
         */
        private var track: LocalTrack? = null

        init {
            // The count is hidden; the favorite box and the button both toggle the favorite.
            baseViews.favorite.count.visibility = View.GONE
            baseViews.favorite.box.apply {
                visibility = View.VISIBLE; isClickable = true; isFocusable = true
                setOnClickListener { track?.let { onToggleFavorite(it) } }
            }
            baseViews.favorite.button.apply {
                textSize = 18f; includeFontPadding = false; visibility = View.VISIBLE
                isClickable = true; isFocusable = true
                setOnClickListener { track?.let { onToggleFavorite(it) } }
            }
            baseViews.card.setOnClickListener {
                // bindingAdapterPosition can be NO_POSITION while updates are pending, which
                // playItem handles.
                track?.let { playItem(it, bindingAdapterPosition) }
            }
            menuButton.setOnClickListener { track?.let { onTrackMenu(it) } }
        }

        /**
         * Full rebind. Blank fields fall back to fixed texts. The subtitle shows the duration and
         * badge, or the now-playing label and badge while this track is playing.
         */
        fun bind(value: LocalTrack) {
            this@VH.track = value

            val context = container.context
            val isCurrentPlayed = value.uri.toString() == this@LocalTracksAdapter.playingUri
            val isPlaying = isCurrentPlayed && this@LocalTracksAdapter.isPlayingNow

            val coverRadius = dpInt(context, 5)

            // Animated here, while updatePlaybackState switches immediately.
            equalizer.setRunning(isPlaying, immediate = false) // анимируем при первичном bind

            val badge = value.audioQualityBadge
            val duration = value.formattedDuration.ifBlank { "0:00" }
            val subtitle = if (isPlaying) "Сейчас играет • $badge" else "$duration • $badge"

            baseViews.texts.title.text = value.title.ifBlank { "Локальный трек" }
            baseViews.texts.artist.text = value.displayArtist.ifBlank { "Моя музыка" }
            baseViews.texts.genre.text = subtitle
            baseViews.texts.genre.setTextColor(if (isPlaying) Color.rgb(216, 180, 254) else Color.rgb(130, 138, 155))

            // The current track keeps the lighter card even while paused; the subtitle and
            // equalizer change only while it is playing.
            baseViews.card.background = if (isCurrentPlayed) {
                roundedDrawable(Color.rgb(24, 26, 34), dpInt(context, 10), Color.argb(28, 255, 255, 255), dpInt(context, 1))
            } else {
                roundedDrawable(Color.rgb(18, 20, 26), dpInt(context, 10), Color.argb(28, 255, 255, 255), dpInt(context, 1))
            }

            val favText = if (value.isFavorite) "★" else "☆"
            baseViews.favorite.button.text = favText
            baseViews.favorite.button.setTextColor(if (value.isFavorite) Color.rgb(235, 238, 246) else Color.rgb(112, 118, 132))
            baseViews.favorite.button.contentDescription =
                if (value.isFavorite) "Удалить из избранного" else "В избранное"

            LocalMusicCoverLoader.loadCover(
                imageView = baseViews.cover,
                coverUri = value.coverUri,
                title = value.title,
                artist = value.displayArtist,
                targetSizePx = 120,
                radiusPx = coverRadius
            )
        }

        /**
         * Repeats only the playback part of bind and leaves title, artist, favorite and cover
         * untouched, so a playback payload costs no cover reload.
         */
        fun updatePlaybackState(value: LocalTrack) {
            this.track = value
            val context = container.context
            val isCurrentPlayed = value.uri.toString() == this@LocalTracksAdapter.playingUri
            val isPlaying = isCurrentPlayed && this@LocalTracksAdapter.isPlayingNow

            equalizer.setRunning(isPlaying, immediate = true) // без анимации при частичном обновлении

            val badge = value.audioQualityBadge
            val duration = value.formattedDuration.ifBlank { "0:00" }
            val subtitle = if (isPlaying) "Сейчас играет • $badge" else "$duration • $badge"
            baseViews.texts.genre.text = subtitle
            baseViews.texts.genre.setTextColor(if (isPlaying) Color.rgb(216, 180, 254) else Color.rgb(130, 138, 155))

            baseViews.card.background = if (isCurrentPlayed) {
                roundedDrawable(Color.rgb(24, 26, 34), dpInt(context, 10), Color.argb(28, 255, 255, 255), dpInt(context, 1))
            } else {
                roundedDrawable(Color.rgb(18, 20, 26), dpInt(context, 10), Color.argb(28, 255, 255, 255), dpInt(context, 1))
            }
        }

        /**
         * Reloads just the cover for the row's current item; the stored track is not replaced.
         */
        fun updateCover(value: LocalTrack) {
            val context = container.context
            val coverRadius = dpInt(context, 5)

            LocalMusicCoverLoader.loadCover(
                imageView = baseViews.cover,
                coverUri = value.coverUri,
                title = value.title,
                artist = value.displayArtist,
                targetSizePx = 120,
                radiusPx = coverRadius
            )
        }

        /**
         * Stops the animation only; the stored track stays until the next bind.
         */
        fun unbind() {
            equalizer.setRunning(false, immediate = false)
        }

        /**
         * Falls back to searching by URI when the holder position is unknown; if the track is no
         * longer in the list, the click is dropped.
         */
        private fun playItem(item: LocalTrack, holderPosition: Int) {
            val actualPosition = if (holderPosition != RecyclerView.NO_POSITION) {
                holderPosition
            } else {
                items.indexOfFirst { it.uri == item.uri }
            }
            if (actualPosition >= 0) {
                onClick(item, actualPosition)
            }
        }
    }
}
