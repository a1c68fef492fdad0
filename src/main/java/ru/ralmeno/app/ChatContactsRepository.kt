/*
 * Serializes reads and changes to a signed-in user's chat contact list behind one coroutine mutex,
 * combining a persistent snapshot store with network calls through ChatContactsApiClient.
 * Refreshes ask ChatContactsRefreshPolicy whether the cached snapshot is too old and fall back to
 * it when the network load fails. After each network call the code checks again that the requested
 * owner is still signed in, and for loads that the auth token is unchanged; if not, it clears that
 * owner's stored data and reports "owner_changed". A short-lived in-memory copy of the last stored
 * load lets authoritative refreshes within two seconds reuse it.
 */
package ru.ralmeno.app

import android.content.Context
import java.io.UnsupportedEncodingException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Built only through get, and it keeps the application context so no activity context is held.
 */
class ChatContactsRepository private constructor(context: Context) {
    private val store = ChatContactsStore(context.applicationContext)
    private val contactsMutex = Mutex()
    /**
     * Last network load that was also written to the store, tagged with owner, token and time.
     * Volatile because invalidateOwnerMemory clears it without holding the mutex.
     */
    @Volatile private var recentContactsNetworkResult: TimedContactsResult? = null

    /**
     * Runs without the mutex, and any store exception becomes null, so null means either no
     * snapshot or a failed read.
     */
    suspend fun readContacts(ownerAppUserId: Long): ChatContactsSnapshot? = runCatching {
        store.readSnapshot(ownerAppUserId)
    }.getOrNull()

    suspend fun refreshContactsIfStale(
        ownerAppUserId: Long,
        maxAgeMs: Long = CONTACTS_MAX_AGE_MS,
        force: Boolean = false,
    ): ChatContactsSnapshot? = contactsMutex.withLock {
        val cached = runCatching { store.readSnapshot(ownerAppUserId) }.getOrNull()
        val now = System.currentTimeMillis()
        // A missing snapshot passes 0 as its update time to the policy.
        if (!ChatContactsRefreshPolicy.shouldRefresh(cached?.cacheUpdatedAt ?: 0L, now, maxAgeMs, force)) {
            return@withLock cached
        }
        val result = refreshContactsNetworkLocked(ownerAppUserId)
        if (result.ok) {
            // Built from the network result instead of re-reading the store. Timestamps are kept
            // at least 1, since 0 stands for the missing-cache case above.
            ChatContactsSnapshot(
                ownerAppUserId = ownerAppUserId,
                contacts = result.contacts,
                contactLimit = result.contactLimit,
                serverSeenAt = now.coerceAtLeast(1L),
                cacheUpdatedAt = now.coerceAtLeast(1L),
            )
        } else {
            // Any failed load, including an owner change, returns the snapshot read before the
            // call, which may be null.
            cached
        }
    }

    suspend fun refreshContactsAuthoritative(ownerAppUserId: Long): ChatContactsApiClient.ContactsResult = contactsMutex.withLock {
        val now = System.currentTimeMillis()
        // Reuse needs the same owner, a non-blank token equal to the current one, an age from 0 to
        // 2000 ms, and the owner still signed in. Received at 10_000 and now 11_500 gives age
        // 1500, so it is reused; now 12_001 gives 2001, so the network is called.
        val recent = recentContactsNetworkResult
        if (
            recent != null &&
            recent.ownerAppUserId == ownerAppUserId &&
            recent.authToken.isNotBlank() &&
            recent.authToken == ApiClient.currentAuthToken() &&
            isReusable(recent.receivedAt, now) &&
            isCurrentOwner(ownerAppUserId)
        ) {
            return@withLock recent.result
        }
        refreshContactsNetworkLocked(ownerAppUserId)
    }

    suspend fun addContact(ownerAppUserId: Long, contactUserId: Long): ChatContactsApiClient.AddResult = contactsMutex.withLock {
        // Fails before any server call or store change when the owner is no longer signed in.
        if (!isCurrentOwner(ownerAppUserId)) {
            return@withLock ChatContactsApiClient.AddResult(
                ok = false,
                ownerAppUserId = ownerAppUserId,
                requestedContactUserId = contactUserId,
                error = ERROR_OWNER_CHANGED,
            )
        }
        val result = ChatContactsApiClient.addContact(ownerAppUserId, contactUserId)
        if (!result.ok) return@withLock result
        // Checked again because the user may have signed out while the call was suspended.
        if (!isCurrentOwner(ownerAppUserId)) {
            clearOwnerLocked(ownerAppUserId)
            return@withLock result.copy(ok = false, contact = null, error = ERROR_OWNER_CHANGED)
        }
        val contact = result.contact
        val cached = runCatching { store.readSnapshot(ownerAppUserId) }.getOrNull()
        // With no returned contact or no cached snapshot, the store is left alone and only the
        // memory copy is dropped.
        if (contact == null || cached == null) {
            recentContactsNetworkResult = null
        } else {
            // Patches the cached list but keeps the old limit and timestamps, so a local edit does
            // not make the cache count as freshly loaded.
            val updated = ChatContactsCacheMutationPolicy.afterAdd(cached.contacts, contact)
            val written = runCatching {
                store.writeSnapshot(
                    ownerAppUserId = ownerAppUserId,
                    contacts = updated,
                    contactLimit = cached.contactLimit,
                    serverSeenAt = cached.serverSeenAt.coerceAtLeast(1L),
                    cacheUpdatedAt = cached.cacheUpdatedAt.coerceAtLeast(1L),
                )
            }.getOrDefault(false)
            // A write that returns false or throws also drops the memory copy.
            if (!written) recentContactsNetworkResult = null
        }
        if (!isCurrentOwner(ownerAppUserId)) {
            clearOwnerLocked(ownerAppUserId)
            return@withLock result.copy(ok = false, contact = null, error = ERROR_OWNER_CHANGED)
        }
        // The memory copy is always dropped after a successful add, because it was loaded before
        // the change.
        recentContactsNetworkResult = null
        result
    }

    suspend fun removeContact(ownerAppUserId: Long, contactUserId: Long): ChatContactsApiClient.RemoveResult = contactsMutex.withLock {
        if (!isCurrentOwner(ownerAppUserId)) {
            return@withLock ChatContactsApiClient.RemoveResult(
                ok = false,
                ownerAppUserId = ownerAppUserId,
                requestedContactUserId = contactUserId,
                error = ERROR_OWNER_CHANGED,
            )
        }
        val result = ChatContactsApiClient.removeContact(ownerAppUserId, contactUserId)
        if (!result.ok) return@withLock result
        if (!isCurrentOwner(ownerAppUserId)) {
            clearOwnerLocked(ownerAppUserId)
            return@withLock result.copy(ok = false, error = ERROR_OWNER_CHANGED)
        }
        val cached = runCatching { store.readSnapshot(ownerAppUserId) }.getOrNull()
        if (cached == null) {
            recentContactsNetworkResult = null
        } else {
            // Same patching as addContact: limit and timestamps stay as cached.
            val updated = ChatContactsCacheMutationPolicy.afterRemove(cached.contacts, contactUserId)
            val written = runCatching {
                store.writeSnapshot(
                    ownerAppUserId = ownerAppUserId,
                    contacts = updated,
                    contactLimit = cached.contactLimit,
                    serverSeenAt = cached.serverSeenAt.coerceAtLeast(1L),
                    cacheUpdatedAt = cached.cacheUpdatedAt.coerceAtLeast(1L),
                )
            }.getOrDefault(false)
            if (!written) recentContactsNetworkResult = null
        }
        if (!isCurrentOwner(ownerAppUserId)) {
            clearOwnerLocked(ownerAppUserId)
            return@withLock result.copy(ok = false, error = ERROR_OWNER_CHANGED)
        }
        recentContactsNetworkResult = null
        result
    }

    /**
     * Goes straight to the API client, with no mutex and no owner check.
     */
    @Throws(UnsupportedEncodingException::class)
    suspend fun searchUsers(ownerAppUserId: Long, query: String) =
        ChatContactsApiClient.searchUsers(ownerAppUserId, query)

    suspend fun clearOwner(ownerAppUserId: Long) {
        // Non-positive ids are ignored and never take the lock.
        if (ownerAppUserId <= 0L) return
        contactsMutex.withLock { clearOwnerLocked(ownerAppUserId) }
    }

    /**
     * Runs outside the mutex and clears only the memory copy, never the store.
     */
    private fun invalidateOwnerMemory(ownerAppUserId: Long) {
        if (ownerAppUserId <= 0L) return
        recentContactsNetworkResult?.takeIf { it.ownerAppUserId == ownerAppUserId }?.let {
            recentContactsNetworkResult = null
        }
    }

    // Discards the loaded contacts if the signed-in user or auth token changed meanwhile.
    private suspend fun refreshContactsNetworkLocked(ownerAppUserId: Long): ChatContactsApiClient.ContactsResult {
        if (!isCurrentOwner(ownerAppUserId)) {
            return ChatContactsApiClient.ContactsResult(
                false,
                ownerAppUserId,
                error = ERROR_OWNER_CHANGED,
            )
        }
        // The token is captured so a sign-in change during the load can be detected. A blank token
        // is reported as an owner change.
        val authTokenAtStart = ApiClient.currentAuthToken()
        if (authTokenAtStart.isBlank()) {
            return ChatContactsApiClient.ContactsResult(
                false,
                ownerAppUserId,
                error = ERROR_OWNER_CHANGED,
            )
        }
        val result = ChatContactsApiClient.loadContacts(ownerAppUserId)
        if (!result.ok) return result
        // Contacts loaded under another token are discarded and the owner's stored data is
        // cleared.
        if (ApiClient.currentAuthToken() != authTokenAtStart) {
            clearOwnerLocked(ownerAppUserId)
            return result.copy(ok = false, contacts = emptyList(), error = ERROR_OWNER_CHANGED)
        }
        if (!isCurrentOwner(ownerAppUserId)) {
            clearOwnerLocked(ownerAppUserId)
            return result.copy(ok = false, contacts = emptyList(), error = ERROR_OWNER_CHANGED)
        }
        val receivedAt = System.currentTimeMillis().coerceAtLeast(1L)
        val written = runCatching {
            store.writeSnapshot(
                ownerAppUserId = ownerAppUserId,
                contacts = result.contacts,
                contactLimit = result.contactLimit,
                serverSeenAt = receivedAt,
                cacheUpdatedAt = receivedAt,
            )
        }.getOrDefault(false)
        if (!isCurrentOwner(ownerAppUserId)) {
            clearOwnerLocked(ownerAppUserId)
            return result.copy(ok = false, contacts = emptyList(), error = ERROR_OWNER_CHANGED)
        }
        // The memory copy is kept only when the store write succeeded, so it never holds data the
        // store lacks.
        recentContactsNetworkResult = if (written) {
            TimedContactsResult(ownerAppUserId, authTokenAtStart, receivedAt, result)
        } else {
            null
        }
        // The result is still returned as ok when only the store write failed.
        return result
    }

    private suspend fun clearOwnerLocked(ownerAppUserId: Long) {
        // A store failure is ignored, and the memory copy is still cleared for that owner.
        runCatching { store.clearOwner(ownerAppUserId) }
        if (recentContactsNetworkResult?.ownerAppUserId == ownerAppUserId) {
            recentContactsNetworkResult = null
        }
    }

    private fun isCurrentOwner(ownerAppUserId: Long): Boolean {
        // Returns false without a token or with a non-positive id, and otherwise compares the id
        // with the cached user's id.
        if (ownerAppUserId <= 0L || !ApiClient.hasToken()) return false
        return ApiClient.cachedUser()?.id == ownerAppUserId
    }

    private fun isReusable(receivedAt: Long, now: Long): Boolean {
        val age = now - receivedAt
        return age in 0L..SINGLE_FLIGHT_REUSE_MS
    }

    private data class TimedContactsResult(
        val ownerAppUserId: Long,
        val authToken: String,
        val receivedAt: Long,
        val result: ChatContactsApiClient.ContactsResult,
    )

    companion object {
        /**
         * 2 * 60 * 1000 = 120000 ms, the default maximum cache age of two minutes.
         */
        const val CONTACTS_MAX_AGE_MS: Long = 2 * 60 * 1000L

        private const val SINGLE_FLIGHT_REUSE_MS: Long = 2_000L
        private const val ERROR_OWNER_CHANGED = "owner_changed"

        @Volatile private var instance: ChatContactsRepository? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists.
         */
        fun get(context: Context): ChatContactsRepository {
            instance?.let { return it }
            return synchronized(this) {
                instance ?: ChatContactsRepository(context.applicationContext).also { instance = it }
            }
        }

        /**
         * Does nothing when no repository has been created yet.
         */
        internal fun invalidateOwnerMemoryIfInitialized(ownerAppUserId: Long) {
            instance?.invalidateOwnerMemory(ownerAppUserId)
        }
    }
}
