/*
 * Loads the room list for the directory screen in up to three stages: in-memory rooms, cached
 * rooms from the repository, then a refresh. The refresh is forced only when a pending push room
 * is absent from cachedRooms. displayedSnapshot is a Ref shared with the caller that records
 * whether any list has been shown. Before a list is shown, later stages display it; once one is
 * shown, they try openPendingPushTarget and refresh the open drawer instead. After every
 * suspending call the loader checks that the request is still current and returns quietly if not.
 * Errors are shown only while nothing has been displayed.
 */
package ru.ralmeno.app

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal class RoomsLoader(
    private val memoryRooms: List<ChatNativeApiClient.Room>,
    private val activity: GrindChatShellActivity,
    private val displayedSnapshot: Ref.BooleanRef,
    private val ownerAtStart: Long,
    private val navigationToken: Long,
) {

    suspend operator fun invoke() {
        try {
            if (memoryRooms.isNotEmpty()) {
                activity.showRooms(memoryRooms)
                displayedSnapshot.element = true
            }
            val cached = activity.chatDirectoryRepository.readRooms(ownerAtStart)
            if (!activity.isDirectoryRequestCurrent(ownerAtStart, navigationToken)) {
                return
            }
            if (cached != null) {
                activity.cachedRooms = cached.rooms
                if (!displayedSnapshot.element) {
                    activity.showRooms(cached.rooms)
                    displayedSnapshot.element = true
                } else {
                    // When openPendingPushTarget reports that it handled the push, loading stops
                    // before any refresh.
                    if (activity.openPendingPushTarget(cached.rooms)) {
                        return
                    }
                    activity.refreshOpenRoomsDrawer()
                }
            }
            // Force a refresh when a pushed room is pending but missing from the cached rooms.
            val forceRoomsRefresh = activity.pendingPushRoomId > 0L &&
                activity.cachedRooms.none { it.id == activity.pendingPushRoomId }
            val refreshed = activity.chatDirectoryRepository.refreshRoomsIfStale(
                ownerAppUserId = ownerAtStart,
                force = forceRoomsRefresh,
            )
            if (!activity.isDirectoryRequestCurrent(ownerAtStart, navigationToken)) {
                return
            }
            if (refreshed != null) {
                // Computed before cachedRooms is overwritten, so the drawer is redrawn only when
                // the refreshed list differs from the previous one.
                val changed = refreshed.rooms != activity.cachedRooms
                activity.cachedRooms = refreshed.rooms
                if (!displayedSnapshot.element) {
                    activity.showRooms(refreshed.rooms)
                } else {
                    if (activity.openPendingPushTarget(refreshed.rooms)) {
                        return
                    }
                    if (changed) {
                        activity.refreshOpenRoomsDrawer()
                    }
                }
            } else if (!displayedSnapshot.element) {
                activity.showRoomsError(
                    if (activity.chatNetworkMonitor.canAttemptTransport()) {
                        "directory_unavailable"
                    } else {
                        "offline_no_directory_cache"
                    },
                )
            }
        } catch (error: Throwable) {
            // Cancellation must propagate to the coroutine scope.
            if (error is CancellationException) {
                throw error
            }
            if (!activity.isDirectoryRequestCurrent(ownerAtStart, navigationToken)) {
                return
            }
            if (!displayedSnapshot.element) {
                activity.showRoomsError("native_exception:${error.javaClass.simpleName}")
            }
        }
    }
}
