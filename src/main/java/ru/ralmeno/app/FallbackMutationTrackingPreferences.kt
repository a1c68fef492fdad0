/*
 * Wraps a SharedPreferences so that one marker key cannot be seen through it: getters return the
 * caller's default for it, contains says false, getAll drops it, and edits to it are ignored.
 * Every editor commit or apply first writes the marker as true and then runs the callback, both
 * inside the shared lock. Code that synchronizes on the same lock therefore sees the write and the
 * notification together. Caller listeners are wrapped in adapters, and a map keeps each adapter so
 * it can be unregistered later.
 */
package ru.ralmeno.app

import android.content.SharedPreferences
import java.util.concurrent.ConcurrentHashMap

// Wraps preferences so the mutation marker key stays hidden from readers and writers,
// and every commit/apply sets the marker and reports the finished mutation.
class FallbackMutationTrackingPreferences(
    private val delegate: SharedPreferences,
    private val mutationMarkerKey: String,
    private val mutationLock: Any,
    private val onMutationFinished: () -> Unit
) : SharedPreferences {
    /**
     * The delegate only knows the adapters, so this lookup from caller listener to adapter is what
     * makes unregistering possible.
     */
    private val listenerAdapters = ConcurrentHashMap<
        SharedPreferences.OnSharedPreferenceChangeListener,
        SharedPreferences.OnSharedPreferenceChangeListener
    >()

    /**
     * Filtering and toMutableMap build a new map, so changing the result never changes the stored
     * values.
     */
    override fun getAll(): MutableMap<String, *> {
        return delegate.all
            .filterKeys { key -> key != mutationMarkerKey }
            .toMutableMap()
    }

    /**
     * Asking for the marker key acts as if it were absent; every typed getter below does the same.
     */
    override fun getString(key: String, defValue: String?): String? {
        return if (key == mutationMarkerKey) defValue else delegate.getString(key, defValue)
    }

    override fun getStringSet(key: String, defValues: MutableSet<String>?): MutableSet<String>? {
        return if (key == mutationMarkerKey) defValues else delegate.getStringSet(key, defValues)
    }

    override fun getInt(key: String, defValue: Int): Int {
        return if (key == mutationMarkerKey) defValue else delegate.getInt(key, defValue)
    }

    override fun getLong(key: String, defValue: Long): Long {
        return if (key == mutationMarkerKey) defValue else delegate.getLong(key, defValue)
    }

    override fun getFloat(key: String, defValue: Float): Float {
        return if (key == mutationMarkerKey) defValue else delegate.getFloat(key, defValue)
    }

    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        return if (key == mutationMarkerKey) defValue else delegate.getBoolean(key, defValue)
    }

    override fun contains(key: String): Boolean {
        return key != mutationMarkerKey && delegate.contains(key)
    }

    /**
     * Each call wraps a fresh delegate editor.
     */
    override fun edit(): SharedPreferences.Editor = TrackingEditor(delegate.edit())

    override fun registerOnSharedPreferenceChangeListener(
        listener: SharedPreferences.OnSharedPreferenceChangeListener
    ) {
        // Changes of the marker key are not forwarded to the caller's listener.
        val adapter = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key != mutationMarkerKey) {
                // This passes the wrapper, not the delegate, as the source, so listeners read
                // values through the filtering getters.
                listener.onSharedPreferenceChanged(this, key)
            }
        }
        // Registering the same listener twice removes its old adapter from the delegate, so the
        // listener fires once per change, not twice.
        listenerAdapters.put(listener, adapter)?.let { previous ->
            delegate.unregisterOnSharedPreferenceChangeListener(previous)
        }
        delegate.registerOnSharedPreferenceChangeListener(adapter)
    }

    override fun unregisterOnSharedPreferenceChangeListener(
        listener: SharedPreferences.OnSharedPreferenceChangeListener
    ) {
        // A listener that was never registered is ignored.
        listenerAdapters.remove(listener)?.let { adapter ->
            delegate.unregisterOnSharedPreferenceChangeListener(adapter)
        }
    }

    private inner class TrackingEditor(
        private val editor: SharedPreferences.Editor
    ) : SharedPreferences.Editor {
        /**
         * Writes to the marker key are dropped silently, but this still returns itself so chained
         * calls keep working.
         */
        override fun putString(key: String, value: String?): SharedPreferences.Editor {
            if (key != mutationMarkerKey) {
                editor.putString(key, value)
            }
            return this
        }

        override fun putStringSet(
            key: String,
            values: MutableSet<String>?
        ): SharedPreferences.Editor {
            if (key != mutationMarkerKey) {
                editor.putStringSet(key, values)
            }
            return this
        }

        override fun putInt(key: String, value: Int): SharedPreferences.Editor {
            if (key != mutationMarkerKey) {
                editor.putInt(key, value)
            }
            return this
        }

        override fun putLong(key: String, value: Long): SharedPreferences.Editor {
            if (key != mutationMarkerKey) {
                editor.putLong(key, value)
            }
            return this
        }

        override fun putFloat(key: String, value: Float): SharedPreferences.Editor {
            if (key != mutationMarkerKey) {
                editor.putFloat(key, value)
            }
            return this
        }

        override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor {
            if (key != mutationMarkerKey) {
                editor.putBoolean(key, value)
            }
            return this
        }

        override fun remove(key: String): SharedPreferences.Editor {
            if (key != mutationMarkerKey) {
                editor.remove(key)
            }
            return this
        }

        /**
         * SharedPreferences applies clear before any puts, so the marker put in commit or apply
         * still ends up stored as true.
         */
        override fun clear(): SharedPreferences.Editor {
            editor.clear()
            return this
        }

        /**
         * This returns the delegate's commit result; the callback runs whether that result is true
         * or false.
         */
        override fun commit(): Boolean = synchronized(mutationLock) {
            (editor.putBoolean(mutationMarkerKey, true).commit()).also {
                onMutationFinished()
            }
        }

        // Writes synchronously under the lock before notifying.
        override fun apply() {
            synchronized(mutationLock) {
                // The commit result is discarded because apply returns nothing.
                editor.putBoolean(mutationMarkerKey, true).commit()
                onMutationFinished()
            }
        }
    }
}
