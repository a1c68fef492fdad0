/*
 * Caches each owner's room list and each room's chat list on disk through ChatDirectoryStore and
 * fills them from ChatNativeApiClient responses. A short in-memory record of the latest network
 * result is kept alongside. Room-list work is serialized by one mutex, while room-chat work is
 * serialized by a separate mutex for each owner:room key, created lazily under a plain lock. Write
 * paths re-check isCurrentOwner around network and disk steps, and if the owner changes after a
 * write they clear that owner's store. Stale-refresh methods return the disk snapshot while it is
 * fresh; authoritative methods reuse a network result younger than SINGLE_FLIGHT_REUSE_MS.
 */
package ru.ralmeno.app

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentHashMap

/**
 * Репозиторий комнат и комнатных чатов: кэш в [ChatDirectoryStore] поверх сетевых ответов
 * [ChatNativeApiClient], привязанный к владельцу `app_user_id`.
 */
class ChatDirectoryRepository private constructor(
  context: Context
) {
  /**
   * Carries no owner field because the owner is already part of its map key.
   */
  private data class TimedRoomChatsResult(
    val receivedAt: Long,
    val result: ChatNativeApiClient.RoomChatsResult
  )

  /**
   * Kept in a single slot shared by all owners, so the owner is stored to reject another owner's
   * result.
   */
  private data class TimedRoomsResult(
    val ownerAppUserId: Long,
    val receivedAt: Long,
    val result: ChatNativeApiClient.RoomsResult
  )

  private val store = ChatDirectoryStore(context.applicationContext)
  private val roomsMutex = Mutex()
  /**
   * Lock for the plain HashMap of mutexes and for updates to the recent room-chat results that
   * must not interleave with pruning.
   */
  private val roomChatsMutexGuard = Any()
  private val roomChatsMutexes = HashMap<String, Mutex>()
  /**
   * Keyed by roomChatsKey, for example "42:7"; read by refreshRoomChatsAuthoritative and compared
   * against in applyUnreadSummary.
   */
  private val recentRoomChatsNetworkResults = ConcurrentHashMap<String, TimedRoomChatsResult>()
  /**
   * Every read and write of this slot happens while roomsMutex is held, which is what keeps the
   * non-volatile field consistent.
   */
  private var recentRoomsNetworkResult: TimedRoomsResult? = null

  internal suspend fun readRooms(ownerAppUserId: Long): ChatDirectoryRoomsSnapshot? {
    // A failed read is treated as a cache miss.
    return runCatching { store.readRooms(ownerAppUserId) }.getOrNull()
  }

  suspend fun updateRoomAvatarUrlInCache(
    ownerAppUserId: Long,
    roomId: Long,
    avatarUrl: String
  ): Boolean = roomsMutex.withLock {
    // Invalid ids or a different signed-in owner give false without touching the store.
    if (ownerAppUserId <= 0L || roomId <= 0L || !isCurrentOwner(ownerAppUserId)) return@withLock false

    // With no cached list there is nothing to patch, which counts as success.
    val existing = runCatching { store.readRooms(ownerAppUserId) }.getOrNull()
      ?: return@withLock true
    var changed = false
    // Direct rooms are left untouched even when the id matches, so only group rooms receive the
    // new avatar.
    val updatedRooms = existing.rooms.map { room ->
      if (room.id != roomId || room.roomType.equals("direct", ignoreCase = true)) room
      else {
        changed = true
        room.copy(avatarUrl = avatarUrl.trim())
      }
    }
    // No matching group room means no write and a true result.
    if (!changed) return@withLock true

    // Keep the cached timestamps; only the avatar changes.
    val stored = runCatching {
      store.writeRooms(
        ownerAppUserId,
        updatedRooms,
        existing.serverSeenAt.coerceAtLeast(1L),
        existing.cacheUpdatedAt.coerceAtLeast(1L)
      )
    }.getOrDefault(false)
    // The in-memory result is patched only after the disk write succeeds, so a reuse inside the
    // short window cannot bring back the old avatar.
    if (stored) {
      recentRoomsNetworkResult?.takeIf { it.ownerAppUserId == ownerAppUserId }?.let { cached ->
        val updatedRecentRooms = cached.result.rooms.map { room ->
          if (room.id != roomId || room.roomType.equals("direct", ignoreCase = true)) room
          else room.copy(avatarUrl = avatarUrl.trim())
        }
        val updatedResult = cached.result.copy(rooms = updatedRecentRooms)
        recentRoomsNetworkResult = cached.copy(result = updatedResult)
      }
    }
    stored
  }

  suspend fun removeRoomFromCache(ownerAppUserId: Long, roomId: Long): Boolean = roomsMutex.withLock {
    if (ownerAppUserId <= 0L || roomId <= 0L) return@withLock false
    if (!isCurrentOwner(ownerAppUserId)) return@withLock false
    // Even without a cached list, the recent network result is dropped so an authoritative refresh
    // cannot return a list that still holds the room.
    val existing = runCatching { store.readRooms(ownerAppUserId) }.getOrNull() ?: run {
      if (recentRoomsNetworkResult?.ownerAppUserId == ownerAppUserId) recentRoomsNetworkResult = null
      return@withLock true
    }
    val filteredRooms = existing.rooms.filterNot { it.id == roomId }
    // The room was not cached, but the recent result is still discarded for the same reason.
    if (filteredRooms.size == existing.rooms.size) {
      if (recentRoomsNetworkResult?.ownerAppUserId == ownerAppUserId) recentRoomsNetworkResult = null
      return@withLock true
    }
    // The removal time becomes cacheUpdatedAt while serverSeenAt is kept, so freshness checks
    // measure from the removal.
    val removedAt = System.currentTimeMillis().coerceAtLeast(1L)
    val stored = runCatching {
      store.writeRooms(
        ownerAppUserId,
        filteredRooms,
        existing.serverSeenAt.coerceAtLeast(1L),
        removedAt
      )
    }.getOrDefault(false)
    // A failed write leaves the recent result in place.
    if (stored && recentRoomsNetworkResult?.ownerAppUserId == ownerAppUserId) {
      recentRoomsNetworkResult = null
    }
    stored
  }

  suspend fun readRoomChats(ownerAppUserId: Long, roomId: Long): ChatDirectoryRoomChatsSnapshot? {
    // A failed read is treated as a cache miss.
    return runCatching { store.readRoomChats(ownerAppUserId, roomId) }.getOrNull()
  }

  suspend fun removeRoomChatFromCache(ownerAppUserId: Long, roomId: Long, roomChatId: Long): Boolean {
    // Mirrors removeRoomFromCache, but it serializes on the per-room chat mutex and clears only
    // this room's recent entry.
    return roomChatsMutex(ownerAppUserId, roomId).withLock {
      if (ownerAppUserId <= 0L || roomId <= 0L || roomChatId <= 0L) return@withLock false
      if (!isCurrentOwner(ownerAppUserId)) return@withLock false
      val key = roomChatsKey(ownerAppUserId, roomId)
      val existing = runCatching { store.readRoomChats(ownerAppUserId, roomId) }.getOrNull() ?: run {
        synchronized(roomChatsMutexGuard) { recentRoomChatsNetworkResults.remove(key) }
        return@withLock true
      }
      val filteredChats = existing.chats.filterNot { it.id == roomChatId }
      if (filteredChats.size == existing.chats.size) {
        synchronized(roomChatsMutexGuard) { recentRoomChatsNetworkResults.remove(key) }
        return@withLock true
      }
      val removedAt = System.currentTimeMillis().coerceAtLeast(1L)
      val stored = runCatching {
        store.writeRoomChats(
          ownerAppUserId,
          roomId,
          filteredChats,
          existing.serverSeenAt.coerceAtLeast(1L),
          removedAt
        )
      }.getOrDefault(false)
      if (stored) {
        synchronized(roomChatsMutexGuard) { recentRoomChatsNetworkResults.remove(key) }
      }
      stored
    }
  }

  /**
   * A missing snapshot passes 0 as its update time to the refresh policy. A failed fetch falls
   * back to the old snapshot, which may be null. On success the snapshot is built from the
   * response with the pre-fetch time, not re-read from disk.
   */
  internal suspend fun refreshRoomsIfStale(
    ownerAppUserId: Long,
    maxAgeMs: Long = ROOMS_MAX_AGE_MS,
    force: Boolean = false
  ): ChatDirectoryRoomsSnapshot? = roomsMutex.withLock {
    val cached = runCatching { store.readRooms(ownerAppUserId) }.getOrNull()
    val now = System.currentTimeMillis()
    if (!ChatDirectoryRefreshPolicy.shouldRefresh(cached?.cacheUpdatedAt ?: 0L, now, maxAgeMs, force)) {
      return@withLock cached
    }

    val result = refreshRoomsNetworkLocked(ownerAppUserId)
    if (result.ok) ChatDirectoryRoomsSnapshot(
      ownerAppUserId = ownerAppUserId,
      rooms = result.rooms,
      serverSeenAt = now,
      cacheUpdatedAt = now
    ) else cached
  }

  /**
   * Skips the disk cache. For example, a result received at 10_000 is returned again for a call at
   * 11_500 (difference 1500) but not at 12_100.
   */
  suspend fun refreshRoomsAuthoritative(ownerAppUserId: Long): ChatNativeApiClient.RoomsResult = roomsMutex.withLock {
    val now = System.currentTimeMillis()
    recentRoomsNetworkResult?.let { cached ->
      if (cached.ownerAppUserId == ownerAppUserId && isReusable(cached.receivedAt, now)) {
        return@withLock cached.result
      }
    }
    refreshRoomsNetworkLocked(ownerAppUserId)
  }

  suspend fun refreshRoomChatsIfStale(
    ownerAppUserId: Long,
    roomId: Long,
    maxAgeMs: Long = ROOM_CHATS_MAX_AGE_MS,
    force: Boolean = false
  ): ChatDirectoryRoomChatsSnapshot? {
    // Same flow as refreshRoomsIfStale, scoped to one owner and room under that room's mutex.
    return roomChatsMutex(ownerAppUserId, roomId).withLock {
      val cached = runCatching { store.readRoomChats(ownerAppUserId, roomId) }.getOrNull()
      val now = System.currentTimeMillis()
      if (!ChatDirectoryRefreshPolicy.shouldRefresh(cached?.cacheUpdatedAt ?: 0L, now, maxAgeMs, force)) {
        return@withLock cached
      }

      val result = refreshRoomChatsNetworkLocked(ownerAppUserId, roomId)
      if (result.ok) {
        ChatDirectoryRoomChatsSnapshot(
          ownerAppUserId = ownerAppUserId,
          roomId = roomId,
          chats = result.chats,
          serverSeenAt = now,
          cacheUpdatedAt = now
        )
      } else {
        cached
      }
    }
  }

  suspend fun refreshRoomChatsAuthoritative(
    ownerAppUserId: Long,
    roomId: Long
  ): ChatNativeApiClient.RoomChatsResult {
    // Reuse depends only on age; the owner is already part of the key.
    return roomChatsMutex(ownerAppUserId, roomId).withLock {
      val now = System.currentTimeMillis()
      val key = roomChatsKey(ownerAppUserId, roomId)
      recentRoomChatsNetworkResults[key]?.let { cached ->
        if (isReusable(cached.receivedAt, now)) return@withLock cached.result
      }
      refreshRoomChatsNetworkLocked(ownerAppUserId, roomId)
    }
  }

  /**
   * Сохраняет сводку непрочитанных как полный список комнат владельца и списки чатов его
   * групповых комнат. Runtime-записи чатов комнат, отсутствующих в сводке, удаляются.
   */
  suspend fun applyUnreadSummary(
    ownerAppUserId: Long,
    rooms: List<ChatNativeApiClient.Room>,
    roomChatsByRoom: Map<Long, List<ChatNativeApiClient.RoomChat>>
  ): Boolean {
    // Checked first so a stale owner causes no work; checked again after each suspension point,
    // because the signed-in user can change meanwhile.
    if (!isCurrentOwner(ownerAppUserId)) return false
    val receivedAt = System.currentTimeMillis()
    // Drops non-positive ids and keeps the first occurrence of each id.
    val safeRooms = rooms.filter { it.id > 0L }.distinctBy { it.id }
    // Only non-direct rooms get chat lists. Rooms [3 direct, 5 group, 5 duplicate, 0] give
    // safeRooms [3, 5] and safeRoomIds {5}.
    val safeRoomIds = safeRooms.mapNotNullTo(linkedSetOf()) { room ->
      room.id.takeIf { !room.roomType.equals("direct", ignoreCase = true) }
    }

    val roomsStored = roomsMutex.withLock {
      if (!isCurrentOwner(ownerAppUserId)) return@withLock false
      val recentSameOwner = recentRoomsNetworkResult?.takeIf { it.ownerAppUserId == ownerAppUserId }
      // An unchanged list is not rewritten, but its runtime timestamp is refreshed.
      val persisted = recentSameOwner?.result?.rooms == safeRooms || runCatching {
        store.writeRooms(ownerAppUserId, safeRooms, receivedAt, receivedAt)
      }.getOrDefault(false)
      if (!persisted || !isCurrentOwner(ownerAppUserId)) return@withLock false
      recentRoomsNetworkResult = TimedRoomsResult(
        ownerAppUserId = ownerAppUserId,
        receivedAt = receivedAt,
        result = ChatNativeApiClient.RoomsResult(ok = true, rooms = safeRooms)
      )
      true
    }
    if (!roomsStored) return false
    // The owner changed after the rooms lock was released, so the data just written for that owner
    // is removed.
    if (!isCurrentOwner(ownerAppUserId)) {
      store.clearOwner(ownerAppUserId)
      return false
    }

    // Rooms are handled one at a time, each under its own mutex. The first failure returns false
    // and leaves rooms already written in place.
    for (roomId in safeRoomIds) {
      // Chats claiming a different roomId are dropped along with non-positive and duplicate ids.
      val safeChats = roomChatsByRoom[roomId].orEmpty()
        .filter { it.id > 0L && it.roomId == roomId }
        .distinctBy { it.id }
      val roomChatsStored = roomChatsMutex(ownerAppUserId, roomId).withLock {
        if (!isCurrentOwner(ownerAppUserId)) return@withLock false
        val key = roomChatsKey(ownerAppUserId, roomId)
        val recentSameOwner = recentRoomChatsNetworkResults[key]
        val persisted = recentSameOwner?.result?.chats == safeChats || runCatching {
          store.writeRoomChats(ownerAppUserId, roomId, safeChats, receivedAt, receivedAt)
        }.getOrDefault(false)
        if (!persisted || !isCurrentOwner(ownerAppUserId)) return@withLock false
        synchronized(roomChatsMutexGuard) {
          recentRoomChatsNetworkResults[key] = TimedRoomChatsResult(
            receivedAt = receivedAt,
            result = ChatNativeApiClient.RoomChatsResult(
              ok = true,
              roomId = roomId,
              chats = safeChats
            )
          )
        }
        true
      }
      if (!roomChatsStored) {
        if (!isCurrentOwner(ownerAppUserId)) store.clearOwner(ownerAppUserId)
        return false
      }
    }
    if (!isCurrentOwner(ownerAppUserId)) {
      store.clearOwner(ownerAppUserId)
      return false
    }

    // Removes this owner's recent entries for rooms absent from the summary; with safeRoomIds {5},
    // key "42:7" is removed and "42:5" stays. Keys whose room part does not parse are removed too.
    synchronized(roomChatsMutexGuard) {
      recentRoomChatsNetworkResults.keys.removeAll { key ->
        if (!key.startsWith("$ownerAppUserId:")) return@removeAll false
        val cachedRoomId = key.substringAfter(':').toLongOrNull()
        cachedRoomId == null || cachedRoomId !in safeRoomIds
      }
    }
    return true
  }

  /**
   * Clears the disk store and the recent rooms slot under roomsMutex, then hands the mutex map and
   * recent room-chat map to ChatOwnerRuntimeRegistryPruner under the guard.
   */
  suspend fun clearOwner(ownerAppUserId: Long) {
    if (ownerAppUserId <= 0L) return
    roomsMutex.withLock {
      store.clearOwner(ownerAppUserId)
      if (recentRoomsNetworkResult?.ownerAppUserId == ownerAppUserId) recentRoomsNetworkResult = null
    }
    synchronized(roomChatsMutexGuard) {
      ChatOwnerRuntimeRegistryPruner.removeOwnerKeys(
        ownerAppUserId,
        roomChatsMutexes,
        recentRoomChatsNetworkResults
      )
    }
  }

  /**
   * Сбрасывает только runtime-кэш владельца в памяти процесса; хранилище на диске не трогается.
   */
  private suspend fun invalidateOwnerMemory(ownerAppUserId: Long) {
    if (ownerAppUserId <= 0L) return
    roomsMutex.withLock {
      if (recentRoomsNetworkResult?.ownerAppUserId == ownerAppUserId) {
        recentRoomsNetworkResult = null
      }
    }
    synchronized(roomChatsMutexGuard) {
      ChatOwnerRuntimeRegistryPruner.removeOwnerKeys(
        ownerAppUserId,
        roomChatsMutexes,
        recentRoomChatsNetworkResults
      )
    }
  }

  /**
   * Must be called with roomsMutex held. Ownership is checked before the fetch, after it and after
   * the disk write. Write errors are swallowed, so a successful response is still returned and
   * remembered.
   */
  private suspend fun refreshRoomsNetworkLocked(ownerAppUserId: Long): ChatNativeApiClient.RoomsResult {
    if (!isCurrentOwner(ownerAppUserId)) return ChatNativeApiClient.RoomsResult(
      ok = false,
      error = "owner_changed"
    )
    val result = ChatNativeApiClient.rooms()
    if (!result.ok) return result
    if (!isCurrentOwner(ownerAppUserId)) return ChatNativeApiClient.RoomsResult(
      ok = false,
      error = "owner_changed"
    )
    val receivedAt = System.currentTimeMillis()
    runCatching { store.writeRooms(ownerAppUserId, result.rooms, receivedAt, receivedAt) }
    if (!isCurrentOwner(ownerAppUserId)) {
      // Data written after a user switch is wiped at once so it does not stay attached to the old
      // owner.
      store.clearOwner(ownerAppUserId)
      return ChatNativeApiClient.RoomsResult(
        ok = false,
        error = "owner_changed"
      )
    }
    // Короткая память процесса позволяет повторно использовать ответ в пределах SINGLE_FLIGHT_REUSE_MS.
    recentRoomsNetworkResult = TimedRoomsResult(ownerAppUserId, receivedAt, result)
    return result
  }

  /**
   * Caller holds the room's chat mutex. A non-positive roomId is rejected with the same
   * owner_changed error, without a request.
   */
  private suspend fun refreshRoomChatsNetworkLocked(
    ownerAppUserId: Long,
    roomId: Long
  ): ChatNativeApiClient.RoomChatsResult {
    if (roomId <= 0L || !isCurrentOwner(ownerAppUserId)) return ChatNativeApiClient.RoomChatsResult(
      ok = false,
      roomId = roomId,
      error = "owner_changed"
    )
    val result = ChatNativeApiClient.roomChats(roomId)
    if (!result.ok) return result
    if (!isCurrentOwner(ownerAppUserId)) return ChatNativeApiClient.RoomChatsResult(
      ok = false,
      roomId = roomId,
      error = "owner_changed"
    )
    val receivedAt = System.currentTimeMillis()
    runCatching { store.writeRoomChats(ownerAppUserId, roomId, result.chats, receivedAt, receivedAt) }
    if (!isCurrentOwner(ownerAppUserId)) {
      store.clearOwner(ownerAppUserId)
      return ChatNativeApiClient.RoomChatsResult(
        ok = false,
        roomId = roomId,
        error = "owner_changed"
      )
    }
    synchronized(roomChatsMutexGuard) {
      recentRoomChatsNetworkResults[roomChatsKey(ownerAppUserId, roomId)] =
        TimedRoomChatsResult(receivedAt, result)
    }
    return result
  }

  /**
   * getOrPut under the guard ensures concurrent callers for one key share a single Mutex.
   */
  private fun roomChatsMutex(ownerAppUserId: Long, roomId: Long): Mutex =
    synchronized(roomChatsMutexGuard) {
      roomChatsMutexes.getOrPut(roomChatsKey(ownerAppUserId, roomId)) { Mutex() }
    }

  /**
   * Pruning in applyUnreadSummary relies on this "owner:room" format through its prefix and
   * substringAfter(':').
   */
  private fun roomChatsKey(ownerAppUserId: Long, roomId: Long): String = "$ownerAppUserId:$roomId"

  /**
   * A negative difference, when the clock moved back, is not reusable.
   */
  private fun isReusable(receivedAt: Long, now: Long): Boolean =
    now - receivedAt in 0..SINGLE_FLIGHT_REUSE_MS

  /**
   * The owner is current only if the id is positive, matches the cached user and a token exists.
   */
  private fun isCurrentOwner(ownerAppUserId: Long): Boolean =
    ownerAppUserId > 0L && ApiClient.cachedUser()?.id == ownerAppUserId && ApiClient.hasToken()

  companion object {
    // Two minutes for room lists, five minutes for room chats and two seconds for reusing a
    // network result.
    const val ROOMS_MAX_AGE_MS: Long = 2L * 60L * 1_000L
    const val ROOM_CHATS_MAX_AGE_MS: Long = 5L * 60L * 1_000L
    private const val SINGLE_FLIGHT_REUSE_MS: Long = 2_000L

    @Volatile
    private var instance: ChatDirectoryRepository? = null

    // Double-checked locking; @Volatile makes the published instance visible to other threads.
    fun get(context: Context): ChatDirectoryRepository = instance ?: synchronized(this) {
      instance ?: ChatDirectoryRepository(context.applicationContext).also { instance = it }
    }

    /**
     * Сбрасывает runtime-кэш владельца, только если синглтон уже создан.
     */
    internal suspend fun invalidateOwnerMemoryIfInitialized(ownerAppUserId: Long) {
      // Does nothing when the singleton does not exist yet, so clearing never constructs the
      // repository.
      instance?.invalidateOwnerMemory(ownerAppUserId)
    }
  }
}
