/*
 * Sends a new contest rating for a track and, if the request fails, puts prevRating back on the
 * item; on success nothing more happens here.
 */
package ru.ralmeno.app

import android.widget.ImageView

internal suspend fun MainActivity.buildContestTrackRatingRowSetRatingSuspend(
    item: ApiClient.ContestTrack,
    newRating: Int,
    prevRating: Int,
    starViews: ArrayList<ImageView>,
) {
    val id = item.track.id
    val ok = ApiClient.setContestTrackRating(id, newRating)
    if (!ok) {
        item.personalRating = prevRating
        // The star views are redrawn and the message shown only while the activity is alive and
        // the contest section is active, but the item's rating is restored in every case.
        if (!isFinishing && !isDestroyed && activeSection == "contest") {
            MainActivity.buildContestTrackRatingRowRefreshStars(starViews, this, prevRating)
            showUiMessage("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u043e\u0446\u0435\u043d\u043a\u0443")
        }
    }
}
