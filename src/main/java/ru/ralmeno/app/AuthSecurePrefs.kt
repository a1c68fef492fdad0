/*
 * Hands out SharedPreferences for auth data, preferring an encrypted file named after the plain
 * file plus a suffix, and caches it per package and name. When the encrypted instance is first
 * created, values left in the plain file are merged into it through a recovery plan and read back
 * to check them. The plain file is cleared only if the coordinator's generation has not changed in
 * the meantime. If setup throws or migration does not finish, callers get the plain file wrapped
 * with the marker key, the shared lock and an eviction callback. Cache writes and migration all
 * synchronize on the coordinator's lock.
 */
package ru.ralmeno.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

internal object AuthSecurePrefs {
    private const val TAG = "AuthSecurePrefs"
    private const val SECURE_SUFFIX = "_secure"
    const val FALLBACK_MUTATION_MARKER = "__grind_internal_secure_fallback_dirty_v1__"

    private val migrationCoordinator = AuthPrefsMigrationCoordinator()
    private val preferencesLock = migrationCoordinator.lock
    /**
     * Copy-on-write map: writers replace the whole map under the lock, and the volatile field lets
     * the lock-free read in get see a complete map.
     */
    @Volatile private var cachedPreferences: Map<String, SharedPreferences> = emptyMap()

    fun get(context: Context, plainPrefsName: String): SharedPreferences {
        val appContext = context.applicationContext
        // Only encrypted instances are cached; a fallback instance is recreated on the next access.
        val cacheKey = "${appContext.packageName}:$plainPrefsName"
        // Lock-free fast path; the lookup is repeated under the lock so two threads cannot both
        // create and cache an instance for the same key.
        cachedPreferences[cacheKey]?.let { return it }
        return synchronized(preferencesLock) {
            cachedPreferences[cacheKey] ?: createPreferences(appContext, plainPrefsName, cacheKey).also { created ->
                if (created.encrypted) {
                    cachedPreferences = cachedPreferences + (cacheKey to created.preferences)
                }
            }.preferences
        }
    }

    private fun createPreferences(appContext: Context, plainPrefsName: String, cacheKey: String): CreatedPreferences {
        try {
            val masterKey = MasterKey.Builder(appContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            // For plain name "auth" the encrypted file is "auth_secure".
            val securePrefs = EncryptedSharedPreferences.create(
                appContext,
                "$plainPrefsName$SECURE_SUFFIX",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
            // A false result means the plain data was not fully moved, so callers keep using the
            // plain file even though the encrypted one opened.
            if (migratePlainPrefs(appContext, plainPrefsName, securePrefs)) {
                return CreatedPreferences(securePrefs, encrypted = true)
            }
            return CreatedPreferences(plainFallback(appContext, plainPrefsName, cacheKey), encrypted = false)
        } catch (error: Throwable) {
            Log.e(TAG, "Encrypted auth preferences unavailable; using temporary compatibility storage", error)
            return CreatedPreferences(plainFallback(appContext, plainPrefsName, cacheKey), encrypted = false)
        }
    }

    private fun plainFallback(context: Context, plainPrefsName: String, cacheKey: String): SharedPreferences {
        val plainPrefs = context.getSharedPreferences(plainPrefsName, Context.MODE_PRIVATE)
        return FallbackMutationTrackingPreferences(
            plainPrefs,
            FALLBACK_MUTATION_MARKER,
            preferencesLock,
        ) {
            // Runs with the wrapper; it drops any cached entry for this key so the next get
            // retries creation and migration.
            migrationCoordinator.mutationFinishedLocked()
            cachedPreferences = cachedPreferences - cacheKey
        }
    }

    private fun migratePlainPrefs(
        context: Context,
        plainPrefsName: String,
        securePrefs: SharedPreferences,
    ): Boolean {
        return synchronized(preferencesLock) {
            migratePlainPrefsLocked(context, plainPrefsName, securePrefs)
        }
    }

    private fun migratePlainPrefsLocked(
        context: Context,
        plainPrefsName: String,
        securePrefs: SharedPreferences,
    ): Boolean {
        val plainPrefs = context.getSharedPreferences(plainPrefsName, Context.MODE_PRIVATE)
        // Captured before the plain values are read and compared again after the encrypted commit.
        val snapshotGeneration = migrationCoordinator.generationLocked()
        val fallbackWasMutated = plainPrefs.getBoolean(FALLBACK_MUTATION_MARKER, false)
        // The marker key is excluded, so it is never copied into the encrypted file.
        val plainValues = plainPrefs.all.filterKeys { it != FALLBACK_MUTATION_MARKER }
        if (plainValues.isEmpty() && !fallbackWasMutated) {
            // Nothing left in plain storage and no fallback writes happened: nothing to migrate.
            return true
        }
        val secureValues = securePrefs.all
        val plan = AuthPrefsRecoveryPlan.create(plainValues, secureValues, fallbackWasMutated)
        val secureEditor = securePrefs.edit()
        // When the plan replaces the snapshot, existing encrypted values not in the target are
        // removed in the same commit.
        if (plan.replaceSecureSnapshot) secureEditor.clear()
        // Returning here leaves the editor uncommitted, so nothing is written.
        if (!putAll(secureEditor, plan.targetSecureValues)) return false
        if (!secureEditor.commit()) return false
        // Read-back check: key sets and every value must match what was written.
        if (!mapsEqual(plan.targetSecureValues, securePrefs.all)) return false
        // A fallback write during migration invalidates the snapshot; keep the plain copy then.
        if (migrationCoordinator.generationLocked() != snapshotGeneration) return false
        // The plain file is removed only after the encrypted copy is verified; a failed clear
        // keeps the fallback in use.
        return plainPrefs.edit().clear().commit()
    }

    private fun putAll(editor: SharedPreferences.Editor, values: Map<String, *>): Boolean {
        values.forEach { (key, value) ->
            when (value) {
                is String -> editor.putString(key, value)
                is Boolean -> editor.putBoolean(key, value)
                is Int -> editor.putInt(key, value)
                is Long -> editor.putLong(key, value)
                is Float -> editor.putFloat(key, value)
                is Set<*> -> {
                    // For {"a", 1}, strings holds one element against a set size of two, so the
                    // migration is aborted.
                    val strings = value.filterIsInstance<String>().toSet()
                    if (strings.size != value.size) return false
                    editor.putStringSet(key, strings)
                }
                else -> return false
            }
        }
        return true
    }

    private fun mapsEqual(first: Map<String, *>, second: Map<String, *>): Boolean {
        if (first.keys != second.keys) return false
        // Because the key sets match, second[key] is null only where the stored value is null.
        return first.all { (key, value) -> valuesEqual(value, second[key]) }
    }

    private fun valuesEqual(first: Any?, second: Any?): Boolean {
        return when {
            first is Set<*> && second is Set<*> -> first == second
            else -> first == second
        }
    }

    /**
     * Pairs an instance with whether it is encrypted, which decides if get caches it.
     */
    private data class CreatedPreferences(
        val preferences: SharedPreferences,
        val encrypted: Boolean,
    )
}
