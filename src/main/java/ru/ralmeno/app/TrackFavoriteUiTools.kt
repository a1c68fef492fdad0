/*
 * Helpers that take favorite fields from a Track and pass them, together with the colors, to
 * TrackCardUi for the favorite button and count views.
 */
package ru.ralmeno.app

import android.graphics.Color
import android.widget.Button
import android.widget.TextView

fun Button.renderTrackFavoriteButton(
    active: Boolean,
    activeColor: Int,
    inactiveColor: Int
) {
    // A new transparent rounded drawable, with 18 dp converted through dpInt, is built on each
    // call and passed along.
    TrackCardUi.applyFavoriteButtonState(
        this,
        active,
        activeColor,
        inactiveColor,
        roundedDrawable(
            Color.TRANSPARENT,
            context.dpInt(18),
            null,
            0
        )
    )
}

fun TextView.renderTrackFavoriteCount(track: Track, countColor: Int) {
    TrackCardUi.applyFavoriteCountState(this, track.favoritesCount, countColor)
}

/**
 * Updates the count view and the button in one call, using the track's favoritesCount and
 * isFavorite.
 */
fun renderTrackFavoriteUiState(
    countView: TextView,
    button: Button,
    track: Track,
    activeColor: Int,
    inactiveColor: Int,
    countColor: Int
) {
    TrackCardUi.applyFavoriteUiState(
        countView,
        button,
        track.favoritesCount,
        track.isFavorite,
        activeColor,
        inactiveColor,
        countColor,
        roundedDrawable(
            Color.TRANSPARENT,
            button.context.dpInt(18),
            null,
            0
        )
    )
}
