/*
 * Keeps this install's FCM push token registered with the chat server for the signed-in app user,
 * and revokes earlier registrations on logout, account replacement or lost authentication. State
 * lives in one preferences store in three groups: a pending (desired) registration with its own
 * registration id and revoke secret, an active registration the server has confirmed, and a JSON
 * queue of registrations waiting for revocation. Every suspending path that changes these groups
 * holds syncMutex. runScheduledSync drains the queue first and then registers, and it reports
 * whether another run is needed. An explicit-logout block stops registration until the session
 * changes or completeExplicitLogoutBoundary clears it; the block is held in memory and also
 * persisted as the owner id plus a SHA-256 hash of the auth token.
 */
package ru.ralmeno.app

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.util.Base64
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

object ChatFcmTokenManager {
    private const val TAG = "ChatFcmTokenManager"
    private const val PREFS = "grind_chat_fcm"
    private const val KEY_INSTALL_ID = "install_id"
    private const val KEY_PENDING_TOKEN = "pending_fcm_token"
    private const val KEY_PENDING_USER_ID = "pending_fcm_user_id"
    private const val KEY_PENDING_REGISTRATION_ID = "pending_fcm_registration_id"
    private const val KEY_PENDING_REVOKE_SECRET = "pending_fcm_revoke_secret"
    private const val KEY_REGISTERED_TOKEN = "registered_fcm_token"
    private const val KEY_REGISTERED_USER_ID = "registered_fcm_user_id"
    private const val KEY_REGISTERED_CHAT_USER_ID = "registered_fcm_chat_user_id"
    private const val KEY_REGISTERED_REGISTRATION_ID = "registered_fcm_registration_id"
    private const val KEY_REGISTERED_REVOKE_SECRET = "registered_fcm_revoke_secret"
    private const val KEY_PENDING_REVOCATIONS = "pending_fcm_revocations_v1"
    private const val KEY_REGISTERED_SOUND_ENABLED = "registered_sound_enabled"
    private const val KEY_REGISTERED_SYNC_VERSION = "registered_sync_version"
    private const val KEY_EXPLICIT_LOGOUT_BLOCKED_OWNER = "explicit_logout_blocked_owner"
    private const val KEY_EXPLICIT_LOGOUT_BLOCKED_TOKEN_HASH = "explicit_logout_blocked_token_hash"
    /**
     * Stored with each successful registration. An active registration with a different stored
     * number counts as out of date, so raising this value makes every install register again on
     * its next sync.
     */
    private const val REGISTER_SYNC_VERSION = 5

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or the other launches; IO
     * suits the blocking commits and network calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set before the mutex is taken, so push ownership checks and isExplicitLogoutBlocked see the
     * block at once. It also covers the case where the persisted block cannot be written because
     * there is no user id or auth token.
     */
    @Volatile private var registrationBlockedForExplicitLogout = false
    /**
     * Guards each read-modify-write of the pending, active and queue keys in the suspending paths.
     */
    internal val syncMutex = Mutex()
    /**
     * Plain monitor for installId, which is not suspending, so two racing first calls create only
     * one id.
     */
    private val stateLock = Any()
    private val secureRandom = SecureRandom()

    /**
     * For a desired registration chatUserId is 0, because only the server's reply supplies it.
     * installId is read from prefs when the value is built, except for queued entries, which keep
     * their own copy.
     */
    internal data class Registration(
        val token: String,
        val ownerAppUserId: Long,
        val chatUserId: Long,
        val installId: String,
        val registrationId: String,
        val revokeSecret: String
    ) {
        // Checks the four values the revoke call sends. Owner and chat user ids are not checked.
        val isRevocable: Boolean
            get() = token.isNotBlank() && installId.isNotBlank() &&
                registrationId.isNotBlank() && revokeSecret.isNotBlank()
    }

    /**
     * Returns at once. The package-level registerIfNeeded runs on the IO scope, so its failures
     * never reach the caller. The application context keeps the coroutine from holding an
     * Activity.
     */
    fun registerIfNeeded(context: Context) {
        val app = context.applicationContext
        ChatFcmSyncScheduler.schedule(app)
        scope.launch { ru.ralmeno.app.registerIfNeeded(app) }
    }

    /**
     * A token that is blank after trimming is dropped before anything is launched.
     */
    fun handleNewToken(context: Context, token: String) {
        val app = context.applicationContext
        val trimmed = token.trim()
        if (trimmed.isBlank()) return
        scope.launch { ru.ralmeno.app.handleNewToken(app, trimmed) }
    }

    /**
     * Order matters. The in-memory block is set first, then under the lock the persisted block is
     * written while ApiClient still holds the session, so the current token is fingerprinted. The
     * desired registration is dropped, and the authenticated unregister is tried. Returns true
     * when nothing was active or the server acknowledged; otherwise it returns whether the whole
     * revocation queue drained.
     */
    suspend fun unregisterCurrentToken(context: Context): Boolean {
        val app = context.applicationContext
        registrationBlockedForExplicitLogout = true
        ChatNotificationHelper.cancelAllChatNotifications(app)
        return syncMutex.withLock {
            val prefs = prefs(app)
            persistExplicitLogoutBlock(prefs)
            val active = prefs.readActiveRegistration()
            clearDesiredRegistration(prefs)
            if (active == null) {
                prefs.clearActiveRegistration()
                return@withLock true
            }
            // The authenticated call is made only when the session user is the registration owner.
            // A thrown exception or a non-ok reply both count as no acknowledgement.
            val currentOwnerMatches = ApiClient.hasToken() && ApiClient.cachedUser()?.id == active.ownerAppUserId
            val authenticatedAck = currentOwnerMatches &&
                runCatching { ChatNativeApiClient.unregisterFcmToken(active.token, active.ownerAppUserId) }
                    .getOrNull()?.ok == true
            // The registration is queued before the active keys are cleared, so its ids and secret
            // are still stored if the process stops between the two commits.
            if (!authenticatedAck) {
                prefs.enqueueRevocation(active)
            }
            prefs.clearActiveRegistration()
            if (authenticatedAck) return@withLock true
            // True only when every queued entry, including older ones, was revoked in this pass.
            prefs.revokePendingLocked(app)
        }.also { finishOrSchedule(app) }
    }

    /**
     * No authenticated unregister here: any active registration goes through the revocation queue.
     * The explicit-logout block is not set, so later syncs can register for the new account.
     */
    suspend fun handleAccountReplacement(context: Context) {
        val app = context.applicationContext
        ChatNotificationHelper.cancelAllChatNotifications(app)
        syncMutex.withLock {
            val prefs = prefs(app)
            prefs.readActiveRegistration()?.let { prefs.enqueueRevocation(it) }
            prefs.clearActiveRegistration()
            clearDesiredRegistration(prefs)
            prefs.revokePendingLocked(app)
        }
        finishOrSchedule(app)
    }

    /**
     * Follows the same steps as handleAccountReplacement.
     */
    suspend fun handleAuthInvalidated(context: Context) {
        val app = context.applicationContext
        ChatNotificationHelper.cancelAllChatNotifications(app)
        syncMutex.withLock {
            val prefs = prefs(app)
            prefs.readActiveRegistration()?.let { prefs.enqueueRevocation(it) }
            prefs.clearActiveRegistration()
            clearDesiredRegistration(prefs)
            prefs.revokePendingLocked(app)
        }
        finishOrSchedule(app)
    }

    /**
     * Clears both the in-memory flag and the persisted block. Until then, or until
     * isExplicitLogoutBlocked sees a different session, sync does not register.
     */
    fun completeExplicitLogoutBoundary(context: Context) {
        registrationBlockedForExplicitLogout = false
        clearExplicitLogoutBlock(prefs(context.applicationContext))
    }

    /**
     * ApiClient is initialised before it is queried. Returns true when queued revocations remain
     * or hasDesiredRegistration still reports work. Example: empty queue, active owner equals the
     * current user, stored version 5 and matching sound gives false, and the scheduler is
     * cancelled.
     */
    internal suspend fun runScheduledSync(context: Context): Boolean {
        val app = context.applicationContext
        ApiClient.init(app)
        val needsRetry = syncMutex.withLock {
            val prefs = prefs(app)
            val revocationsComplete = prefs.revokePendingLocked(app)
            if (!prefs.isExplicitLogoutBlocked() && ApiClient.hasToken()) {
                syncRegistrationLocked(app, prefs)
            }
            !(revocationsComplete && !prefs.hasDesiredRegistration(app))
        }
        if (!needsRetry) ChatFcmSyncScheduler.cancel(app)
        return needsRetry
    }

    /**
     * Reads prefs without syncMutex, so the snapshot can fall between two commits of a sync.
     * Missing values are passed as 0 or an empty string. isExplicitLogoutBlocked may clear a stale
     * persisted block as a side effect.
     */
    internal fun ownsPushForCurrentSession(context: Context, payload: ChatPushPayload): Boolean {
        val app = context.applicationContext
        val prefs = prefs(app)
        return ChatPushOwnershipPolicy.accepts(
            ChatPushOwnershipSnapshot(
                ApiClient.hasToken(),
                registrationBlockedForExplicitLogout || prefs.isExplicitLogoutBlocked(),
                ApiClient.cachedUser()?.id ?: 0L,
                prefs.getLong(KEY_REGISTERED_USER_ID, 0L),
                prefs.getLong(KEY_REGISTERED_CHAT_USER_ID, 0L),
                prefs.getString(KEY_INSTALL_ID, "").orEmpty().trim(),
                prefs.getString(KEY_REGISTERED_REGISTRATION_ID, "").orEmpty().trim()
            ),
            payload
        )
    }

    /**
     * Caller must hold syncMutex. A stored pending token is preferred over a Firebase fetch. The
     * desired registration becomes active only when the server replies ok with chatUserId > 0 and
     * the session and desired registration are unchanged after the call.
     */
    private suspend fun syncRegistrationLocked(context: Context, prefs: android.content.SharedPreferences) {
        val ownerUserId = ApiClient.cachedUser()?.id ?: 0L
        if (ownerUserId <= 0L || !ApiClient.hasToken()) return
        val token = prefs.getString(KEY_PENDING_TOKEN, "")?.trim()
            ?.ifBlank { null }
            ?: fetchFirebaseToken()
        if (token.isNullOrBlank()) return

        // Called for its side effect: it creates the install id before ensureDesiredRegistration
        // reads it through installIdFromPrefs, which never creates one.
        installId(context)
        val soundEnabled = ChatGlobalSoundPolicy.isGlobalSoundEnabled(context, ownerUserId)
        val activeBeforeDesired = prefs.readActiveRegistration()
        // Example: no pending token, active token T for owner 42 with chat user 7, id and secret
        // set, stored sound equal to the current setting and stored version 5 gives an early
        // return with no request. A stored version of 4 falls through and registers again.
        val hasCompatibleActiveRegistration = prefs.getString(KEY_PENDING_TOKEN, "")?.trim().orEmpty().isBlank() &&
            activeBeforeDesired?.token == token &&
            activeBeforeDesired.ownerAppUserId == ownerUserId &&
            activeBeforeDesired.chatUserId > 0L &&
            activeBeforeDesired.registrationId.isNotBlank() &&
            activeBeforeDesired.revokeSecret.isNotBlank() &&
            prefs.getBoolean(KEY_REGISTERED_SOUND_ENABLED, true) == soundEnabled &&
            prefs.getInt(KEY_REGISTERED_SYNC_VERSION, 0) == REGISTER_SYNC_VERSION
        if (hasCompatibleActiveRegistration) return

        // Null also when the pending commit fails; nothing is sent then.
        val desired = prefs.ensureDesiredRegistration(token, ownerUserId) ?: return
        val active = prefs.readActiveRegistration()
        // ensureDesiredRegistration can reuse the active ids. If the active registration already
        // matches them and the settings, only the pending copy is cleared instead of sending
        // again.
        if (active?.token == desired.token &&
            active.ownerAppUserId == desired.ownerAppUserId &&
            active.registrationId == desired.registrationId &&
            prefs.getBoolean(KEY_REGISTERED_SOUND_ENABLED, true) == soundEnabled &&
            prefs.getInt(KEY_REGISTERED_SYNC_VERSION, 0) == REGISTER_SYNC_VERSION
        ) {
            clearDesiredRegistration(prefs)
            return
        }

        // Cancellation propagates; any other failure leaves the registration pending.
        val result = try {
            ChatNativeApiClient.registerFcmToken(
                desired.token,
                "android",
                installId(context),
                desired.registrationId,
                desired.revokeSecret,
                appVersion(context),
                deviceName(),
                soundEnabled,
                desired.ownerAppUserId
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
        // If the session user or the stored desired registration changed while the request ran, a
        // success is not recorded.
        val stillCurrent = ApiClient.hasToken() &&
            ApiClient.cachedUser()?.id == desired.ownerAppUserId &&
            prefs.readDesiredRegistration() == desired
        // One commit writes the active keys and removes the pending keys, so the two groups change
        // together. On failure the pending keys stay for the next sync.
        if (result?.ok == true && result.chatUserId > 0L && stillCurrent) {
            prefs.edit()
                .putString(KEY_REGISTERED_TOKEN, desired.token)
                .putLong(KEY_REGISTERED_USER_ID, desired.ownerAppUserId)
                .putLong(KEY_REGISTERED_CHAT_USER_ID, result.chatUserId)
                .putString(KEY_REGISTERED_REGISTRATION_ID, desired.registrationId)
                .putString(KEY_REGISTERED_REVOKE_SECRET, desired.revokeSecret)
                .putBoolean(KEY_REGISTERED_SOUND_ENABLED, soundEnabled)
                .putInt(KEY_REGISTERED_SYNC_VERSION, REGISTER_SYNC_VERSION)
                .remove(KEY_PENDING_TOKEN)
                .remove(KEY_PENDING_USER_ID)
                .remove(KEY_PENDING_REGISTRATION_ID)
                .remove(KEY_PENDING_REVOKE_SECRET)
                .commit()
            // Logs only the contract number, and only in debuggable builds.
            if (isDebugBuild(context)) Log.d(TAG, "FCM token registered contract=$REGISTER_SYNC_VERSION")
        } else {
            if (isDebugBuild(context)) Log.d(TAG, "FCM registration pending: ${result?.error.orEmpty()}")
        }
    }

    /**
     * Example: 5 queued and an attempt count of 2 means entries 3–5 are carried over and 1–2 are
     * tried; if 2 fails the queue becomes [3, 4, 5, 2]. Cancellation is rethrown before the write,
     * so the stored queue stays unchanged and accepted entries are tried again later. Returns true
     * only when the queue ends empty.
     */
    private suspend fun android.content.SharedPreferences.revokePendingLocked(context: Context): Boolean {
        val pending = readPendingRevocations()
        if (pending.isEmpty()) return true
        val attempts = ChatFcmRevocationDrainPolicy.attemptCount(pending.size)
        val remaining = pending.drop(attempts).toMutableList()
        pending.take(attempts).forEach { registration ->
            val accepted = try {
                ChatFcmRevocationClient.revoke(
                    registration.token,
                    registration.installId,
                    registration.registrationId,
                    registration.revokeSecret
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                false
            }
            if (!accepted) remaining.add(registration)
        }
        writePendingRevocations(remaining)
        return remaining.isEmpty()
    }

    /**
     * Three cases. A pending registration with the same token and owner is returned as is, so
     * retries send the same ids. An active one with the same token, owner and ids is copied into
     * the pending keys. Otherwise a new random UUID and secret are made. Returns null for a blank
     * token, an owner ≤ 0 or a failed commit.
     */
    internal fun android.content.SharedPreferences.ensureDesiredRegistration(
        token: String,
        ownerAppUserId: Long
    ): Registration? {
        if (token.isBlank() || ownerAppUserId <= 0L) return null
        val pending = readDesiredRegistration()
        if (pending != null && pending.token == token && pending.ownerAppUserId == ownerAppUserId) return pending

        val active = readActiveRegistration()
        if (active != null &&
            active.token == token &&
            active.ownerAppUserId == ownerAppUserId &&
            active.registrationId.isNotBlank() &&
            active.revokeSecret.isNotBlank()
        ) {
            val saved = edit()
                .putString(KEY_PENDING_TOKEN, active.token)
                .putLong(KEY_PENDING_USER_ID, active.ownerAppUserId)
                .putString(KEY_PENDING_REGISTRATION_ID, active.registrationId)
                .putString(KEY_PENDING_REVOKE_SECRET, active.revokeSecret)
                .commit()
            // chatUserId is zeroed to match what readDesiredRegistration builds, so the data-class
            // equality in the stillCurrent check can hold.
            return active.copy(chatUserId = 0L).takeIf { saved }
        }

        // installId is read, not created, so it is empty unless installId ran before.
        val desired = Registration(
            token = token,
            ownerAppUserId = ownerAppUserId,
            chatUserId = 0L,
            installId = installIdFromPrefs(this),
            registrationId = UUID.randomUUID().toString(),
            revokeSecret = newRevokeSecret()
        )
        val saved = edit()
            .putString(KEY_PENDING_TOKEN, desired.token)
            .putLong(KEY_PENDING_USER_ID, desired.ownerAppUserId)
            .putString(KEY_PENDING_REGISTRATION_ID, desired.registrationId)
            .putString(KEY_PENDING_REVOKE_SECRET, desired.revokeSecret)
            .commit()
        return desired.takeIf { saved }
    }

    /**
     * Null unless all four pending values are present. chatUserId is always 0.
     */
    private fun android.content.SharedPreferences.readDesiredRegistration(): Registration? {
        val token = getString(KEY_PENDING_TOKEN, "")?.trim().orEmpty()
        val userId = getLong(KEY_PENDING_USER_ID, 0L)
        val registrationId = getString(KEY_PENDING_REGISTRATION_ID, "")?.trim().orEmpty()
        val secret = getString(KEY_PENDING_REVOKE_SECRET, "")?.trim().orEmpty()
        if (token.isBlank() || userId <= 0L || registrationId.isBlank() || secret.isBlank()) return null
        return Registration(token, userId, 0L, installIdFromPrefs(this), registrationId, secret)
    }

    /**
     * Only token and owner are required; registrationId and secret may come back blank, so callers
     * check them.
     */
    internal fun android.content.SharedPreferences.readActiveRegistration(): Registration? {
        val token = getString(KEY_REGISTERED_TOKEN, "")?.trim().orEmpty()
        val userId = getLong(KEY_REGISTERED_USER_ID, 0L)
        if (token.isBlank() || userId <= 0L) return null
        return Registration(
            token = token,
            ownerAppUserId = userId,
            chatUserId = getLong(KEY_REGISTERED_CHAT_USER_ID, 0L),
            installId = installIdFromPrefs(this),
            registrationId = getString(KEY_REGISTERED_REGISTRATION_ID, "")?.trim().orEmpty(),
            revokeSecret = getString(KEY_REGISTERED_REVOKE_SECRET, "")?.trim().orEmpty()
        )
    }

    /**
     * Entries without an id or secret are skipped. An entry with the same registrationId is
     * replaced and the new one goes to the end: [A, B] plus B′ gives [A, B′].
     */
    internal fun android.content.SharedPreferences.enqueueRevocation(registration: Registration) {
        if (registration.registrationId.isBlank() || registration.revokeSecret.isBlank()) return
        val merged = readPendingRevocations()
            .filterNot { it.registrationId == registration.registrationId } + registration
        writePendingRevocations(merged)
    }

    /**
     * Non-object elements and entries failing isRevocable are dropped, so a queued entry with a
     * blank token or install id disappears here. For duplicate ids the first entry is kept. Any
     * JSON error gives an empty list, and the next write replaces the stored text.
     */
    private fun android.content.SharedPreferences.readPendingRevocations(): List<Registration> {
        val raw = getString(KEY_PENDING_REVOCATIONS, "")?.trim().orEmpty()
        if (raw.isBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            List(array.length()) { index ->
                val item = array.optJSONObject(index) ?: return@List null
                Registration(
                    token = item.optString("token", "").trim(),
                    ownerAppUserId = item.optLong("owner_app_user_id", 0L),
                    chatUserId = item.optLong("chat_user_id", 0L),
                    installId = item.optString("install_id", "").trim(),
                    registrationId = item.optString("registration_id", "").trim(),
                    revokeSecret = item.optString("revoke_secret", "").trim()
                ).takeIf { it.isRevocable }
            }.filterNotNull().distinctBy { it.registrationId }
        }.getOrDefault(emptyList())
    }

    /**
     * An empty list removes the key instead of storing an empty array. commit writes synchronously
     * before the caller goes on.
     */
    private fun android.content.SharedPreferences.writePendingRevocations(values: List<Registration>) {
        val array = JSONArray()
        values.forEach { value ->
            array.put(
                JSONObject()
                    .put("token", value.token)
                    .put("owner_app_user_id", value.ownerAppUserId)
                    .put("chat_user_id", value.chatUserId)
                    .put("install_id", value.installId)
                    .put("registration_id", value.registrationId)
                    .put("revoke_secret", value.revokeSecret)
            )
        }
        val editor = edit()
        if (array.length() == 0) editor.remove(KEY_PENDING_REVOCATIONS)
        else editor.putString(KEY_PENDING_REVOCATIONS, array.toString())
        editor.commit()
    }

    /**
     * Removes only the pending keys; the active ones are left as they are.
     */
    private fun clearDesiredRegistration(prefs: android.content.SharedPreferences) {
        prefs.edit()
            .remove(KEY_PENDING_TOKEN)
            .remove(KEY_PENDING_USER_ID)
            .remove(KEY_PENDING_REGISTRATION_ID)
            .remove(KEY_PENDING_REVOKE_SECRET)
            .commit()
    }

    /**
     * Also removes the stored sound setting and version, so hasDesiredRegistration then reads
     * version 0 and the default sound value.
     */
    internal fun android.content.SharedPreferences.clearActiveRegistration() {
        edit()
            .remove(KEY_REGISTERED_TOKEN)
            .remove(KEY_REGISTERED_USER_ID)
            .remove(KEY_REGISTERED_CHAT_USER_ID)
            .remove(KEY_REGISTERED_REGISTRATION_ID)
            .remove(KEY_REGISTERED_REVOKE_SECRET)
            .remove(KEY_REGISTERED_SOUND_ENABLED)
            .remove(KEY_REGISTERED_SYNC_VERSION)
            .commit()
    }

    /**
     * False while blocked or signed out. Example: signed in as user 42 with nothing active, the
     * registered owner reads 0, which differs from 42, so the result is true. currentSound is
     * false when no user id is cached.
     */
    private fun android.content.SharedPreferences.hasDesiredRegistration(context: Context): Boolean {
        if (isExplicitLogoutBlocked() || !ApiClient.hasToken()) return false
        val pendingToken = getString(KEY_PENDING_TOKEN, "")?.trim().orEmpty()
        val registeredUserId = getLong(KEY_REGISTERED_USER_ID, 0L)
        val currentUserId = ApiClient.cachedUser()?.id ?: 0L
        val syncVersion = getInt(KEY_REGISTERED_SYNC_VERSION, 0)
        val registeredSound = getBoolean(KEY_REGISTERED_SOUND_ENABLED, true)
        val currentSound = currentUserId > 0L &&
            ChatGlobalSoundPolicy.isGlobalSoundEnabled(context, currentUserId)
        return pendingToken.isNotBlank() ||
            registeredUserId != currentUserId ||
            syncVersion != REGISTER_SYNC_VERSION ||
            registeredSound != currentSound
    }

    /**
     * Looks only at the revocation queue, so a pending registration alone does not keep the sync
     * scheduled.
     */
    private fun finishOrSchedule(context: Context) {
        val pendingWork = prefs(context).readPendingRevocations().isNotEmpty()
        if (pendingWork) ChatFcmSyncScheduler.schedule(context) else ChatFcmSyncScheduler.cancel(context)
    }

    /**
     * Stores a hash, not the token. With no user id or a blank token nothing is stored, and only
     * the in-memory flag blocks.
     */
    private fun persistExplicitLogoutBlock(prefs: android.content.SharedPreferences) {
        val ownerUserId = ApiClient.cachedUser()?.id ?: 0L
        val tokenHash = authTokenFingerprint(ApiClient.currentAuthToken())
        if (ownerUserId <= 0L || tokenHash.isBlank()) return
        prefs.edit()
            .putLong(KEY_EXPLICIT_LOGOUT_BLOCKED_OWNER, ownerUserId)
            .putString(KEY_EXPLICIT_LOGOUT_BLOCKED_TOKEN_HASH, tokenHash)
            .commit()
    }

    /**
     * The in-memory flag wins. The persisted block holds only while the cached user id and the
     * token hash both still match. Otherwise it is removed here and false is returned, so
     * registration can resume for a new session.
     */
    private fun android.content.SharedPreferences.isExplicitLogoutBlocked(): Boolean {
        if (registrationBlockedForExplicitLogout) return true
        val blockedOwnerUserId = getLong(KEY_EXPLICIT_LOGOUT_BLOCKED_OWNER, 0L)
        val blockedTokenHash = getString(KEY_EXPLICIT_LOGOUT_BLOCKED_TOKEN_HASH, "")?.trim().orEmpty()
        if (blockedOwnerUserId <= 0L || blockedTokenHash.isBlank()) return false
        val stillSameSession = ApiClient.cachedUser()?.id == blockedOwnerUserId &&
            authTokenFingerprint(ApiClient.currentAuthToken()) == blockedTokenHash
        if (!stillSameSession) clearExplicitLogoutBlock(this)
        return stillSameSession
    }

    private fun clearExplicitLogoutBlock(prefs: android.content.SharedPreferences) {
        prefs.edit()
            .remove(KEY_EXPLICIT_LOGOUT_BLOCKED_OWNER)
            .remove(KEY_EXPLICIT_LOGOUT_BLOCKED_TOKEN_HASH)
            .commit()
    }

    /**
     * Lowercase hex SHA-256 of the trimmed token, 64 characters long. A blank token gives an empty
     * string, which callers treat as having no fingerprint.
     */
    private fun authTokenFingerprint(token: String): String {
        val value = token.trim()
        if (value.isBlank()) return ""
        return MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * A failed task and a null result both resume with an empty string, which
     * syncRegistrationLocked treats as no token.
     */
    private suspend fun fetchFirebaseToken(): String = suspendCancellableCoroutine { cont ->
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task ->
                cont.resume(if (task.isSuccessful) task.result.orEmpty() else "")
            }
    }

    /**
     * The first call creates and commits a random UUID; later calls return the stored one.
     */
    private fun installId(context: Context): String = synchronized(stateLock) {
        val prefs = prefs(context)
        installIdFromPrefs(prefs).takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_INSTALL_ID, it).commit()
        }
    }

    private fun installIdFromPrefs(prefs: android.content.SharedPreferences): String =
        prefs.getString(KEY_INSTALL_ID, "")?.trim().orEmpty()

    /**
     * 32 random bytes encoded as URL-safe Base64 without padding or line breaks give 43
     * characters.
     */
    private fun newRevokeSecret(): String {
        val bytes = ByteArray(32)
        secureRandom.nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /**
     * Formatted as "name (code)". longVersionCode is used on API 28 and above, the int versionCode
     * below that. Any failure gives an empty string.
     */
    private fun appVersion(context: Context): String {
        return runCatching {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode else pInfo.versionCode.toLong()
            "${pInfo.versionName ?: ""} ($code)"
        }.getOrDefault("")
    }

    /**
     * Manufacturer and model are trimmed and joined with a space, blanks are skipped, and
     * "Android" is used when both are blank.
     */
    private fun deviceName(): String =
        listOf(Build.MANUFACTURER, Build.MODEL)
            .mapNotNull { it?.trim()?.takeIf { value -> value.isNotBlank() } }
            .joinToString(" ")
            .ifBlank { "Android" }

    /**
     * Always uses the application context and the store named by PREFS.
     */
    internal fun prefs(context: Context) =
        AuthSecurePrefs.get(context.applicationContext, PREFS)

    /**
     * True when the manifest marks the app debuggable.
     */
    internal fun isDebugBuild(context: Context): Boolean =
        context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
}
