/*
 * Builds track rows for the main screen. The metrics function gives dp sizes for the cover,
 * equalizer and favorite button. The row builder gets the shared card views from TrackCardUi, then
 * sets the card's minimum height and binds card and favorite clicks with the press effect. It also
 * draws the favorite state and lays out the card with the caller's equalizer view and metrics. The
 * finished card is added to a list by a thin wrapper.
 */
package ru.ralmeno.app

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.LinearLayout

/**
 * The two zero values are raw pixels, not dp, because zero is the same in any unit.
 */
fun mainActivityTrackRowLayoutMetrics(context: Context): TrackCardUi.TrackCardLayoutMetrics {
    return TrackCardUi.TrackCardLayoutMetrics(
        coverSizePx = context.dpInt(44),
        coverMarginStartPx = context.dpInt(2),
        equalizerSizePx = context.dpInt(26),
        equalizerGapPx = context.dpInt(8),
        favoriteButtonHeightPx = context.dpInt(32),
        favoriteButtonWidthPx = context.dpInt(48),
        favoriteButtonMinWidthPx = 0,
        favoriteButtonMaxWidthPx = context.dpInt(60),
        favoriteSpacerWidthPx = context.dpInt(44),
        favoriteSpacerHeightPx = context.dpInt(2),
        equalizerStartMarginPx = context.dpInt(8),
        actionButtonTopMarginPx = 0
    )
}

/**
 * Builds the shared card views, then adds the minimum height, click handlers, favorite state and
 * layout. Card minimum height is the cover size plus 14dp, for example 44dp + 14dp = 58dp.
 */
fun mainActivityCreateTrackRowBase(
    context: Context,
    track: Track,
    equalizer: View,
    metrics: TrackCardUi.TrackCardLayoutMetrics,
    cardBackground: Drawable,
    coverBackground: Drawable,
    favoriteButtonBackground: Drawable,
    genreColor: Int,
    titleColor: Int,
    artistColor: Int,
    favoriteCountColor: Int,
    favoriteActiveColor: Int,
    favoriteInactiveColor: Int,
    onCardClick: () -> Unit,
    onFavoriteClick: () -> Unit,
    applyPressScale: (View) -> Unit
): TrackCardUi.TrackCardBaseViews {
    return TrackCardUi.createTrackCardBaseViews(
        context = context,
        track = track,
        cardBackground = cardBackground,
        coverBackground = coverBackground,
        favoriteButtonBackground = favoriteButtonBackground,
        strokeWidthPx = context.dpInt(3),
        horizontalPaddingPx = context.dpInt(10),
        verticalPaddingPx = context.dpInt(7),
        contentStartMarginPx = context.dpInt(12),
        trackInfoGapXPx = context.dpInt(6),
        genreColor = genreColor,
        titleColor = titleColor,
        artistColor = artistColor,
        favoriteCountColor = favoriteCountColor,
        titleExtraTopPaddingPx = context.dpInt(2),
        artistExtraTopPaddingPx = context.dpInt(2)
    ).also { views ->
        views.card.minimumHeight = metrics.coverSizePx + context.dpInt(14)
        // The card and the favorite button get separate handlers, so a tap on the favorite button
        // is handled apart from a tap on the card.
        TrackCardUi.bindPressedClick(views.card, onCardClick, applyPressScale)
        // The favorite look is drawn once here from track.isFavorite, so a later toggle has to be
        // drawn again by whoever handles onFavoriteClick.
        views.favorite.button.renderTrackFavoriteButton(
            active = track.isFavorite,
            activeColor = favoriteActiveColor,
            inactiveColor = favoriteInactiveColor
        )
        TrackCardUi.bindPressedClick(views.favorite.button, onFavoriteClick, applyPressScale)
        // Layout runs last, after the views are configured, and uses the same metrics that set the
        // card's minimum height.
        TrackCardUi.bindTrackCardBaseLayout(views, equalizer, metrics)
    }
}

fun mainActivityAddTrackRow(list: LinearLayout, card: View, bottomMarginPx: Int) {
    TrackCardUi.addTrackCardRow(list, card, bottomMarginPx)
}
