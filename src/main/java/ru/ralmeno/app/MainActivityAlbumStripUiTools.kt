/*
 * Builds a horizontally scrolling strip of album cards for MainActivity screens.
 * mainActivityAlbumStrip makes the scroller and its row, and mainActivityAlbumStripCard builds
 * each card: a gradient panel with a cover image, a one-line title and a track-count line. Colors,
 * cover loading and click handling all come from the caller, so the strip holds no state of its
 * own.
 */
package ru.ralmeno.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Returns the scroller with the row already attached; an empty album list gives an empty row, not
 * null.
 */
fun Context.mainActivityAlbumStrip(
    albums: List<ApiClient.Album>,
    textMain: Int,
    textFaint: Int,
    loadCover: (String, ImageView, Int, Int) -> Unit,
    onAlbumClick: (ApiClient.Album) -> Unit
): HorizontalScrollView {
    val scroller = HorizontalScrollView(this).apply {
        isHorizontalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER
    }
    val row = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
    }
    // Caps the strip at 16 cards, so a list of 20 albums shows only its first 16; each card takes
    // 116dp plus an 8dp right margin, 124dp per slot.
    albums.take(16).forEach { album ->
        row.addView(
            mainActivityAlbumStripCard(
                album = album,
                textMain = textMain,
                textFaint = textFaint,
                loadCover = loadCover,
                onAlbumClick = onAlbumClick
            ),
            LinearLayout.LayoutParams(dpInt(116), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                rightMargin = dpInt(8)
            }
        )
    }
    scroller.addView(row)
    return scroller
}

private fun Context.mainActivityAlbumStripCard(
    album: ApiClient.Album,
    textMain: Int,
    textFaint: Int,
    loadCover: (String, ImageView, Int, Int) -> Unit,
    onAlbumClick: (ApiClient.Album) -> Unit
): LinearLayout {
    val card = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dpInt(8), dpInt(8), dpInt(8), dpInt(8))
        background = verticalGradientDrawable(
            Color.rgb(15, 17, 22),
            Color.rgb(7, 9, 13),
            dpInt(14),
            null,
            0
        )
        // The whole card is both the press-scale target and the click target, and a click passes
        // back the album this card was built for.
        applyPressScaleTo(this)
        setSafeClickListener { onAlbumClick(album) }
    }
    val cover = ImageView(this).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        background = roundedDrawable(
            Color.rgb(24, 27, 33),
            dpInt(10),
            Color.rgb(38, 42, 50),
            1,
            dpInt(1)
        )
    }
    card.addView(cover, LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        dpInt(94)
    ))
    // Image loading is handed to the caller's loadCover with the cover URL and this ImageView; the
    // card is built and returned without waiting on any result from it.
    loadCover(album.coverUrl, cover, dpInt(10), 160)
    card.addView(TextView(this).apply {
        text = album.title
        textSize = 10.8f
        typeface = Typeface.DEFAULT_BOLD
        includeFontPadding = false
        setTextColor(textMain)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }, LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = dpInt(7) })
    card.addView(TextView(this).apply {
        text = getString(R.string.album_track_count_format, album.tracksCount)
        textSize = 9.4f
        includeFontPadding = false
        setTextColor(textFaint)
        maxLines = 1
    }, LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = dpInt(3) })
    return card
}
