/*
 * Loads mention participants for a chat, caches the merged list in the activity and refreshes the
 * mention picker. The response is discarded unless the activity's request token, cache owner,
 * target, room and chat still match when it arrives. A failed load records a retry time for that
 * cache key.
 */
package ru.ralmeno.app

import android.os.SystemClock
import java.util.concurrent.CancellationException

internal suspend fun updateMentionPickerFromComposerCoroutine(
    activity: GrindChatShellActivity,
    target: ChatTarget,
    requestToken: Long,
    cacheKey: GrindChatShellActivity.MentionParticipantsCacheKey,
    room: ChatNativeApiClient.Room,
    chat: ChatNativeApiClient.RoomChat
) {
    val result = try {
        ChatNativeApiClient.mentionParticipants(target.roomId, target.roomChatId)
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of being recorded as a failed
        // load.
        throw cancelled
    } catch (_: Throwable) {
        ChatNativeApiClient.MentionParticipantsResult(
            ok = false,
            error = "native_exception"
        )
    }
    // Drop the response if the request is stale or the user/chat has changed meanwhile
    if (requestToken != activity.mentionParticipantsRequestToken ||
        activity.currentLocalCacheOwnerAppUserId() != cacheKey.ownerAppUserId ||
        activity.currentChatTarget != target ||
        activity.activeRoom?.id != room.id ||
        activity.activeRoomChat?.id != chat.id
    ) {
        return
    }
    activity.mentionParticipantsJob = null
    activity.mentionParticipantsJobKey = null
    // A successful result is used only if it echoes the requested room and room chat ids.
    if (result.ok && result.roomId == target.roomId && result.roomChatId == target.roomChatId) {
        val participants = activity.mergeMentionParticipants(
            activity.localMentionParticipantsSeed(),
            result.participants
        )
        activity.mentionParticipantsCache[cacheKey] = GrindChatShellActivity.MentionParticipantsCacheEntry(
            participants = participants,
            loadedAtElapsedMs = SystemClock.elapsedRealtime()
        )
        activity.mentionParticipantsRetryAfterElapsedMs.remove(cacheKey)
        activity.trimMentionParticipantsCache()
    } else {
        // A failure blocks retries for this cache key for 30 seconds of elapsed realtime.
        activity.mentionParticipantsRetryAfterElapsedMs[cacheKey] = SystemClock.elapsedRealtime() + 30_000L
    }
    if (activity.chatLayerResumed) {
        activity.updateMentionPickerFromComposerAfterLoad()
    }
}
