package ru.ralmeno.app

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The track row shared by the server feeds and local music: cover, a title/artist/genre column,
 * the playing equalizer and the favourite star with its count. Views are built first and laid out
 * in [bindTrackCardBaseLayout], because the equalizer comes from the caller.
 */
object TrackCardUi {

    /** Pixel sizes of the row's fixed parts; see [bindTrackCardBaseLayout] for where each goes. */
    data class TrackCardLayoutMetrics(
        val coverSizePx: Int,
        val coverMarginStartPx: Int,
        val equalizerSizePx: Int,
        val equalizerGapPx: Int,
        val favoriteButtonHeightPx: Int,
        val favoriteButtonWidthPx: Int,
        val favoriteButtonMinWidthPx: Int,
        val favoriteButtonMaxWidthPx: Int,
        val favoriteSpacerWidthPx: Int,
        val favoriteSpacerHeightPx: Int,
        val equalizerStartMarginPx: Int,
        val actionButtonTopMarginPx: Int
    )

    /** The column's margins are kept here until [bindTrackCardBaseLayout] places it. */
    class TrackCardTexts(
        val column: LinearLayout,
        val title: TextView,
        val artist: TextView,
        val genre: TextView,
        val startMarginPx: Int,
        val endMarginPx: Int
    )

    class TrackCardFavoriteViews(
        val box: LinearLayout,
        val button: Button,
        val spacer: View,
        val count: TextView
    )

    class TrackCardBaseViews(
        val card: LinearLayout,
        val cover: ImageView,
        val texts: TrackCardTexts,
        val favorite: TrackCardFavoriteViews
    )

    fun createTrackListMessageView(
        context: Context,
        message: String,
        textColor: Int,
        verticalPaddingPx: Int
    ): View = TextView(context).apply {
        text = message
        textSize = 13f
        gravity = Gravity.CENTER
        setTextColor(textColor)
        setPadding(context.dpInt(18), verticalPaddingPx, context.dpInt(18), verticalPaddingPx)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * The cover shows [coverBackground] as a frame [strokeWidthPx] wide around the art; the text
     * column keeps [trackInfoGapXPx] from whatever follows it.
     */
    fun createTrackCardBaseViews(
        context: Context,
        track: Track,
        cardBackground: Drawable,
        coverBackground: Drawable,
        favoriteButtonBackground: Drawable,
        strokeWidthPx: Int,
        horizontalPaddingPx: Int,
        verticalPaddingPx: Int,
        contentStartMarginPx: Int,
        trackInfoGapXPx: Int,
        genreColor: Int,
        titleColor: Int,
        artistColor: Int,
        favoriteCountColor: Int,
        titleExtraTopPaddingPx: Int,
        artistExtraTopPaddingPx: Int
    ): TrackCardBaseViews {
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            background = cardBackground
            setPadding(horizontalPaddingPx, verticalPaddingPx, horizontalPaddingPx, verticalPaddingPx)
        }
        val cover = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = coverBackground
            setPadding(strokeWidthPx, strokeWidthPx, strokeWidthPx, strokeWidthPx)
            clipToOutline = true
        }
        fun line(sizeSp: Float, color: Int, bold: Boolean, topPaddingPx: Int) = TextView(context).apply {
            textSize = sizeSp
            setTextColor(color)
            if (bold) typeface = Typeface.DEFAULT_BOLD
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            includeFontPadding = false
            setPadding(0, topPaddingPx, 0, 0)
        }
        val title = line(14.5f, titleColor, true, titleExtraTopPaddingPx).apply { text = track.title }
        val artist = line(12.5f, artistColor, false, artistExtraTopPaddingPx).apply { text = track.artist }
        val genre = line(10.5f, genreColor, false, artistExtraTopPaddingPx).apply {
            text = track.genre
            letterSpacing = 0.04f
        }
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            addView(title, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(artist, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(genre, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        val button = Button(context).apply {
            textSize = 17f
            includeFontPadding = false
            minWidth = 0
            minHeight = 0
            minimumWidth = 0
            minimumHeight = 0
            setPadding(0, 0, 0, 0)
            stateListAnimator = null
            background = favoriteButtonBackground
            contentDescription = "Избранное"
        }
        val count = TextView(context).apply {
            textSize = 10.5f
            gravity = Gravity.CENTER
            includeFontPadding = false
            maxLines = 1
            setTextColor(favoriteCountColor)
            text = track.favoritesCount.toString()
        }
        val box = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        return TrackCardBaseViews(
            card = card,
            cover = cover,
            texts = TrackCardTexts(column, title, artist, genre, contentStartMarginPx, trackInfoGapXPx),
            favorite = TrackCardFavoriteViews(box, button, View(context), count)
        )
    }

    fun bindPressedClick(view: View, onClick: () -> Unit, applyPressScale: (View) -> Unit) {
        applyPressScale(view)
        view.setSafeClickListener { onClick() }
    }

    /**
     * Row order: cover, text column (takes the free width), equalizer, favourite box. The favourite
     * box stacks the star button, a spacer and the count; the button's width is kept between the
     * metrics' minimum and maximum.
     */
    fun bindTrackCardBaseLayout(views: TrackCardBaseViews, equalizer: View, metrics: TrackCardLayoutMetrics) {
        val card = views.card
        card.removeAllViews()
        views.favorite.box.removeAllViews()
        (equalizer.parent as? ViewGroup)?.removeView(equalizer)

        card.addView(
            views.cover,
            LinearLayout.LayoutParams(metrics.coverSizePx, metrics.coverSizePx).apply {
                marginStart = metrics.coverMarginStartPx
            }
        )
        card.addView(
            views.texts.column,
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginStart = views.texts.startMarginPx
                marginEnd = views.texts.endMarginPx
            }
        )
        card.addView(
            equalizer,
            LinearLayout.LayoutParams(metrics.equalizerSizePx, metrics.equalizerSizePx).apply {
                marginStart = metrics.equalizerStartMarginPx
                marginEnd = metrics.equalizerGapPx
            }
        )

        val maxWidth = metrics.favoriteButtonMaxWidthPx.coerceAtLeast(metrics.favoriteButtonMinWidthPx)
        val buttonWidth = metrics.favoriteButtonWidthPx.coerceIn(metrics.favoriteButtonMinWidthPx, maxWidth)
        views.favorite.button.minWidth = metrics.favoriteButtonMinWidthPx
        views.favorite.box.addView(
            views.favorite.button,
            LinearLayout.LayoutParams(buttonWidth, metrics.favoriteButtonHeightPx).apply {
                topMargin = metrics.actionButtonTopMarginPx
            }
        )
        views.favorite.box.addView(
            views.favorite.spacer,
            LinearLayout.LayoutParams(metrics.favoriteSpacerWidthPx, metrics.favoriteSpacerHeightPx)
        )
        views.favorite.box.addView(
            views.favorite.count,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        card.addView(
            views.favorite.box,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
    }

    fun addTrackCardRow(list: LinearLayout, card: View, bottomMarginPx: Int) {
        (card.parent as? ViewGroup)?.removeView(card)
        list.addView(
            card,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = bottomMarginPx
            }
        )
    }

    /** The equalizer takes no room until its row plays; setRunning(true) shows it. */
    fun applyEqualizerBaseVisibility(view: View) {
        view.visibility = View.GONE
    }

    fun applyFavoriteButtonState(button: Button, active: Boolean, activeColor: Int, inactiveColor: Int, background: Drawable) {
        button.text = if (active) "★" else "☆"
        button.setTextColor(if (active) activeColor else inactiveColor)
        button.background = background
        button.contentDescription = if (active) "Убрать из избранного" else "В избранное"
    }

    fun applyFavoriteCountState(textView: TextView, count: Int, color: Int) {
        textView.text = count.coerceAtLeast(0).toString()
        textView.setTextColor(color)
    }

    fun applyFavoriteUiState(
        countView: TextView,
        button: Button,
        count: Int,
        isFavorite: Boolean,
        activeColor: Int,
        inactiveColor: Int,
        countColor: Int,
        background: Drawable
    ) {
        applyFavoriteCountState(countView, count, countColor)
        applyFavoriteButtonState(button, isFavorite, activeColor, inactiveColor, background)
    }
}
