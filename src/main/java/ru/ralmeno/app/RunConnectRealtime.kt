/*
 * Loads realtime credentials for the owner captured at connect time and connects only if nothing
 * changed during loading. Each guard compares a snapshot (token, lease, cache owner, target, room,
 * chat) with current activity state, so a superseded call returns silently.
 */
package ru.ralmeno.app

import android.util.Log
import java.util.concurrent.CancellationException

internal suspend fun GrindChatShellActivity.runConnectRealtime(
    ownerAtConnect: Long,
    cachedUserId: Long,
    requestToken: Long,
    lease: ChatTargetTransportSupervisor.Lease,
    target: ChatTarget,
    room: ChatNativeApiClient.Room,
    chat: ChatNativeApiClient.RoomChat,
) {
    try {
        val credentialResult = ChatRealtimeCredentialManager.load(ownerAtConnect)
        val credential = credentialResult.credential
        // Falls back to cachedUserId when the credential is absent or its userId is not positive;
        // userId 0 with cachedUserId 42 yields 42.
        val currentUserId = credential?.userId?.takeIf { it > 0L } ?: cachedUserId
        if (requestToken != realtimeConnectRequestToken) return
        if (!targetTransportSupervisor.isCurrent(lease)) return
        if (currentLocalCacheOwnerAppUserId() != ownerAtConnect) return
        if (credential?.ownerAppUserId != ownerAtConnect) return
        if (currentChatTarget != target || activeRoom?.id != room.id || activeRoomChat?.id != chat.id) return
        if (credentialResult.ok && credential != null && currentUserId > 0L) {
            realtimeClient.connect(
                ChatRealtimeClient.Config(
                    target.roomId,
                    target.roomChatId,
                    credential
                )
            )
        }
    } catch (cause: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being logged.
        throw cause
    } catch (cause: Throwable) {
        Log.w("GrindChatShellActivity", "Realtime token/connect failed", cause)
    } finally {
        // Clears the lease only if this call is still the latest, so a newer connect's lease
        // survives.
        if (requestToken == realtimeConnectRequestToken && realtimeConnectJobLease == lease) {
            realtimeConnectJobLease = null
        }
    }
}
