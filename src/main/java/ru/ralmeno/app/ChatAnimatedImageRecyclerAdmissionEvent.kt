/*
 * Five named events: a motion hold, an idle resume, and three idle-grace steps.
 */
package ru.ralmeno.app

internal enum class ChatAnimatedImageRecyclerAdmissionEvent {
    MOTION_HOLD,
    IDLE_RESUME,
    IDLE_GRACE_ARMED,
    IDLE_GRACE_CANCELLED,
    IDLE_GRACE_COMMITTED
}
