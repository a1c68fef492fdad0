/*
 * Lists caller-supplied header views followed by tracks in one RecyclerView. submitTracks diffs
 * the old and new header-plus-track lists and then swaps the data. Each holder wraps an empty
 * FrameLayout: header holders move the shared header View into it on bind, and track holders build
 * their card once in init and refill it on bind. Bind registers the row with Callbacks and rebind
 * or recycle unregisters it, so the host sees only rows currently bound.
 */
package ru.ralmeno.app

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

class NewTracksRecyclerAdapter(
    private val context: Context,
    private val callbacks: Callbacks
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Host-side hooks: drawables and cover loading for building rows, click handlers, and
     * registration of the bound row's live views keyed by track id.
     */
    interface Callbacks {
        fun coverBackground(radiusPx: Int): Drawable
        fun cardBackground(active: Boolean, depthBucket: Int): Drawable
        fun favoriteButtonBackground(radiusPx: Int): Drawable
        fun loadCover(url: String?, target: ImageView, radiusPx: Int)
        fun registerVisibleRow(trackId: Long, card: LinearLayout, genre: TextView, favoriteCount: TextView, favorite: Button, equalizer: EqualizerRunningView)
        fun unregisterVisibleRow(trackId: Long)
        fun canShowTrackMenu(track: Track): Boolean
        fun onTrackClick(track: Track)
        fun onFavoriteClick(track: Track)
        fun onTrackActions(track: Track)
        fun applyPressScale(view: View)
    }

    /**
     * Headers take positions 0 until headerViews.size and tracks follow, so with 2 headers the
     * track at index 0 sits at adapter position 2.
     */
    private val headerViews: MutableList<View> = mutableListOf()
    private val items: MutableList<Track> = mutableListOf()

    init {
        // Stable ids let RecyclerView match holders across updates through getItemId.
        setHasStableIds(true)
    }

    /**
     * The diff is computed from snapshots taken before the lists are replaced, because the
     * callback reads them lazily; updates are dispatched only after the new data is in place.
     */
    fun submitTracks(nextItems: List<Track>, headers: List<View> = emptyList()) {
        val oldHeaders = headerViews.toList()
        val oldItems = items.toList()
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = oldHeaders.size + oldItems.size
            override fun getNewListSize(): Int = headers.size + nextItems.size
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val oldIsHeader = oldItemPosition < oldHeaders.size
                val newIsHeader = newItemPosition < headers.size
                // A header matches only the identical View instance in the new headers and never
                // matches a track row.
                if (oldIsHeader || newIsHeader) return oldIsHeader && newIsHeader && oldHeaders[oldItemPosition] === headers[newItemPosition]
                return oldItems[oldItemPosition - oldHeaders.size].id == nextItems[newItemPosition - headers.size].id
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val oldIsHeader = oldItemPosition < oldHeaders.size
                val newIsHeader = newItemPosition < headers.size
                if (oldIsHeader || newIsHeader) return oldIsHeader && newIsHeader && oldHeaders[oldItemPosition] === headers[newItemPosition]
                // Tracks count as unchanged when they are equal under equals, so any differing
                // field triggers a rebind.
                return oldItems[oldItemPosition - oldHeaders.size] == nextItems[newItemPosition - headers.size]
            }
        })
        // Headers missing from the new list are detached from whichever holder container still
        // holds them.
        for (header in oldHeaders) {
            if (headers.any { it === header }) continue
            (header.parent as? ViewGroup)?.removeView(header)
        }
        headerViews.clear()
        headerViews.addAll(headers)
        items.clear()
        items.addAll(nextItems)
        diff.dispatchUpdatesTo(this)
    }

    /**
     * Converts a track index to an adapter position: with 1 header, the track at index 3 is at
     * position 4; an absent id gives NO_POSITION.
     */
    fun adapterPositionOfTrack(trackId: Long): Int {
        val trackIndex = items.indexOfFirst { it.id == trackId }
        return if (trackIndex >= 0) headerViews.size + trackIndex else RecyclerView.NO_POSITION
    }

    fun containsTrack(trackId: Long): Boolean = items.any { it.id == trackId }

    override fun getItemViewType(position: Int): Int =
        if (position < headerViews.size) VIEW_TYPE_HEADER else VIEW_TYPE_TRACK

    /**
     * Masking keeps 31 bits of the hash, so a hashCode of -1 becomes 0x7fffffff and the id becomes
     * 0x4000_0000_7fff_ffff.
     */
    override fun getItemId(position: Int): Long =
        if (position < headerViews.size) {
            // Header ids carry bit 62 so they stay apart from track ids
            val stableHeaderId = headerViews.getOrNull(position)
                ?.hashCode()
                ?.toLong()
                ?.and(0x7fff_ffffL)
                ?: RecyclerView.NO_ID
            (1L shl 62) or stableHeaderId
        } else {
            items.getOrNull(position - headerViews.size)?.id ?: RecyclerView.NO_ID
        }

    override fun getItemCount(): Int = headerViews.size + items.size

    /**
     * Every holder starts with a full-width, wrap-height FrameLayout; its content is added by the
     * holder itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val container = FrameLayout(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
        }
        return if (viewType == VIEW_TYPE_HEADER) HeaderHolder(container) else TrackHolder(container)
    }

    /**
     * Track holders are indexed after subtracting the header count.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderHolder -> holder.bind(headerViews[position])
            is TrackHolder -> holder.bind(items[position - headerViews.size])
        }
    }

    /**
     * Releases the header view or unregisters the track row before RecyclerView reuses the holder.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        when (holder) {
            is TrackHolder -> holder.unbind()
            is HeaderHolder -> holder.unbind()
        }
        super.onViewRecycled(holder)
    }

    /**
     * Hosts one externally owned header View, moving it in on bind and out on unbind.
     */
    inner class HeaderHolder(private val container: FrameLayout) : RecyclerView.ViewHolder(container) {
        fun bind(view: View) {
            unbind()
            (view.parent as? ViewGroup)?.removeView(view)
            val sourceParams = view.layoutParams
            val lp = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            // Only the margins are kept from the header's own params; width and height are always
            // forced to match-parent and wrap-content.
            if (sourceParams is ViewGroup.MarginLayoutParams) {
                lp.leftMargin = sourceParams.leftMargin
                lp.topMargin = sourceParams.topMargin
                lp.rightMargin = sourceParams.rightMargin
                lp.bottomMargin = sourceParams.bottomMargin
            }
            container.addView(view, lp)
        }

        fun unbind() {
            container.removeAllViews()
        }
    }

    inner class TrackHolder(private val container: FrameLayout) :
        RecyclerView.ViewHolder(container) {
        /**
         * Pixel sizes are computed once per holder from dp.
         */
        private val coverCornerPx = dpInt(context, 5)
        private val favoriteCornerPx = dpInt(context, 5)
        private val rowBottomMarginPx = dpInt(context, 7)
        private val baseViews: TrackCardUi.TrackCardBaseViews
        private val eq: NewTracksEqualizerBarsView
        /**
         * Null before the first bind and after unbind; every click lambda reads it, so a click on
         * an unbound row does nothing.
         */
        private var boundTrack: Track? = null
        private val menuButton: Button

        init {
            val m = mainActivityTrackRowLayoutMetrics(context)
            eq = NewTracksEqualizerBarsView(context).also { TrackCardUi.applyEqualizerBaseVisibility(it) }
            // The row is built with a placeholder Track of empty fields; bind writes the real
            // values into the same views.
            baseViews = mainActivityCreateTrackRowBase(
                context = context,
                track = Track(0L, "", "", "", "", "", "", "", "", 0, false, 0),
                equalizer = eq,
                metrics = m,
                cardBackground = callbacks.cardBackground(false, 0),
                coverBackground = callbacks.coverBackground(coverCornerPx),
                favoriteButtonBackground = callbacks.favoriteButtonBackground(favoriteCornerPx),
                genreColor = Color.rgb(112, 118, 132),
                titleColor = Color.rgb(235, 238, 246),
                artistColor = Color.rgb(166, 171, 184),
                favoriteCountColor = Color.rgb(104, 109, 122),
                favoriteActiveColor = Color.rgb(235, 238, 246),
                favoriteInactiveColor = Color.rgb(112, 118, 132),
                onCardClick = { boundTrack?.let(callbacks::onTrackClick) },
                onFavoriteClick = { boundTrack?.let(callbacks::onFavoriteClick) },
                applyPressScale = callbacks::applyPressScale
            )
            // The text glyph and content description are fixed here and never change; only
            // visibility is set per track.
            menuButton = Button(context).apply {
                text = "⋮"
                textSize = 18f
                includeFontPadding = false
                minWidth = 0
                minHeight = 0
                setPadding(0, 0, 0, dpInt(context, 2))
                stateListAnimator = null
                setTextColor(Color.rgb(214, 218, 228))
                background = callbacks.favoriteButtonBackground(dpInt(context, 3))
                contentDescription = "Меню трека"
                setSafeClickListener {
                    boundTrack?.let { callbacks.onTrackActions(it) }
                }
            }
            // The menu button goes just before the card's last child, or at index 0 if the card
            // has no children.
            baseViews.card.addView(
                menuButton,
                (baseViews.card.childCount - 1).coerceAtLeast(0),
                LinearLayout.LayoutParams(
                    dpInt(context, 28),
                    dpInt(context, 44)
                )
            )
            // Returning true consumes the long press so it does not also count as a click.
            baseViews.card.setOnLongClickListener {
                boundTrack?.let(callbacks::onTrackActions)
                true
            }
            container.addView(
                baseViews.card,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // The bottom margin provides the spacing between consecutive rows.
                    bottomMargin = rowBottomMarginPx
                }
            )
        }

        fun bind(track: Track) {
            // A reused holder first unregisters the track it showed before, so the host never
            // keeps two ids mapped to the same views.
            boundTrack?.id?.let(callbacks::unregisterVisibleRow)
            boundTrack = track
            // Blank titles and artists fall back to fixed placeholder text.
            baseViews.texts.title.text = track.title.ifBlank { "Без названия" }
            baseViews.texts.artist.text = track.artist.ifBlank { "GRIND MEDIA" }
            baseViews.texts.genre.text = track.genre
            baseViews.favorite.count.text = track.favoritesCount.toString()
            baseViews.favorite.button.text = if (track.isFavorite) "★" else "☆"
            baseViews.favorite.button.setTextColor(
                if (track.isFavorite) Color.rgb(235, 238, 246) else Color.rgb(112, 118, 132)
            )
            // GONE rather than INVISIBLE so the hidden menu takes no width in the card.
            menuButton.visibility = if (callbacks.canShowTrackMenu(track)) View.VISIBLE else View.GONE
            // Registration happens last, after every view shows the new track's data.
            callbacks.loadCover(track.bestCoverUrl(), baseViews.cover, coverCornerPx)
            callbacks.registerVisibleRow(
                track.id,
                baseViews.card,
                baseViews.texts.genre,
                baseViews.favorite.count,
                baseViews.favorite.button,
                eq
            )
        }

        fun unbind() {
            boundTrack?.id?.let(callbacks::unregisterVisibleRow)
            // The equalizer is stopped immediately so a recycled row does not keep animating for a
            // track it no longer shows.
            eq.setRunning(false, immediate = true)
            boundTrack = null
        }
    }

    private companion object {
        const val VIEW_TYPE_HEADER = 1
        const val VIEW_TYPE_TRACK = 2
    }
}
