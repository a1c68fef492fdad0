package ru.ralmeno.app

import android.view.View

/** Bound reference to [MainActivity.applyPressScale] used for the contest track card views. */
internal fun MainActivity.buildContestTrackCardPressScale(): (View) -> Unit = this::applyPressScale
