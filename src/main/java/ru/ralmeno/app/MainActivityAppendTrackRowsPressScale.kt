package ru.ralmeno.app

import android.view.View

/** Bound reference to [MainActivity.applyPressScale] used for the track row views. */
internal fun MainActivity.appendTrackRowsPressScale(): (View) -> Unit = this::applyPressScale
