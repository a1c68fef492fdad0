/*
 * Recycler admission events: motion hold, idle resume, and idle-grace arm, cancel and commit.
 */
package ru.ralmeno.app

internal enum class ChatVideoGifRecyclerAdmissionEvent {
    MOTION_HOLD,
    IDLE_RESUME,
    IDLE_GRACE_ARMED,
    IDLE_GRACE_CANCELLED,
    IDLE_GRACE_COMMITTED,
}
