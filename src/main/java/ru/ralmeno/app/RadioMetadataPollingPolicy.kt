/*
 * Allows metadata polling only while the activity is resumed, the radio screen is active and radio
 * playback is off.
 */
package ru.ralmeno.app

object RadioMetadataPollingPolicy {
    const val FOREGROUND_POLL_INTERVAL_MS: Long = 30_000L

    fun shouldPoll(
        activityResumed: Boolean,
        radioScreenActive: Boolean,
        radioPlaybackActive: Boolean
    ): Boolean = activityResumed && radioScreenActive && !radioPlaybackActive
}
