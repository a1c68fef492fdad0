/*
 * Keeps ten virtual equalizer levels in shared preferences and maps them onto however many bands
 * the Android Equalizer effect of the current audio session reports. Every public setter writes
 * preferences first and then calls applySavedBandLevels, which linearly resamples the ten stored
 * levels onto the hardware bands, clamped to the device level range. With no attached effect, it
 * only stores values. attachToSession must succeed before levels reach the audio, and release
 * drops the effect. The band count and level range are cached at attach time and used whenever
 * querying the live effect fails.
 */
package ru.ralmeno.app

import android.content.Context
import android.media.audiofx.Equalizer
import kotlin.math.roundToInt

class EqualizerController(context: Context) {

    /**
     * Each preset gives one level per virtual band, in the units of the effect's band level range,
     * and applyPreset clamps them to that range.
     */
    val presets: List<EqualizerPreset> = listOf(
        EqualizerPreset("bass_boost", "Bass Boost", listOf(720, 620, 470, 260, 80, 0, 80, 160, 220, 260)),
        EqualizerPreset("classical", "Classical", listOf(360, 300, 210, 100, 0, 0, 120, 260, 390, 480)),
        EqualizerPreset("dance", "Dance", listOf(620, 520, 330, 80, -120, -80, 120, 310, 480, 560)),
        EqualizerPreset("electronic", "Electronic", listOf(520, 430, 260, 40, -80, 60, 230, 420, 560, 650)),
        EqualizerPreset("flat", "Flat", listOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0)),
        EqualizerPreset("hiphop", "Hip-Hop", listOf(700, 600, 420, 180, 0, 80, 220, 300, 420, 520)),
        EqualizerPreset("jazz", "Jazz", listOf(300, 250, 160, 60, -40, 40, 150, 270, 350, 420)),
        EqualizerPreset("lofi", "Lo-Fi", listOf(420, 340, 230, 100, -30, -120, -240, -360, -500, -620)),
        EqualizerPreset("metal", "Metal", listOf(650, 520, 280, -80, -250, -120, 200, 420, 620, 720)),
        EqualizerPreset("pop", "Pop", listOf(-80, 80, 250, 360, 420, 320, 220, 160, 80, -40)),
        EqualizerPreset("rock", "Rock", listOf(560, 440, 240, -60, -220, -80, 190, 390, 560, 660)),
        EqualizerPreset("treble_boost", "Treble Boost", listOf(-220, -170, -90, 0, 120, 250, 400, 560, 680, 760)),
        EqualizerPreset("vocal", "Vocal", listOf(-300, -220, -120, 60, 300, 470, 430, 250, 60, -100))
    )

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private var equalizer: Equalizer? = null
    private var sessionId: Int = 0
    private var cachedHardwareBandCount: Int = DEFAULT_HARDWARE_BANDS
    /**
     * This fallback range is used until an effect reports its own, and whenever reading the live
     * range throws.
     */
    private var cachedRange: ShortArray = shortArrayOf(-1500, 1500)

    val isAvailable: Boolean
        get() = equalizer != null

    val isEnabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, false)

    val selectedPresetId: String
        get() = prefs.getString(KEY_PRESET, PRESET_CUSTOM) ?: PRESET_CUSTOM

    /**
     * Returns true at once if the same session is already attached. On any failure, the partly
     * built effect is released and sessionId is cleared, so a later call with the same id tries
     * again.
     */
    fun attachToSession(context: Context, audioSessionId: Int): Boolean {
        if (audioSessionId <= 0) return false
        if (sessionId == audioSessionId && equalizer != null) return true
        releaseCurrent()
        sessionId = audioSessionId
        return try {
            val eq = Equalizer(0, audioSessionId)
            equalizer = eq
            cachedHardwareBandCount = eq.numberOfBands.toInt().coerceAtLeast(1)
            cachedRange = eq.bandLevelRange ?: shortArrayOf(-1500, 1500)
            // Writes 0 for any band key not yet stored, so saved levels exist before they are
            // first applied.
            ensureVirtualBandsInitialized()
            // The on/off state comes from preferences, so a new session restores the last saved
            // choice.
            eq.enabled = isEnabled
            applySavedBandLevels()
            true
        } catch (_: Throwable) {
            releaseCurrent()
            sessionId = 0
            false
        }
    }

    /**
     * The preference is saved even when no effect is attached or enabling throws, since exceptions
     * are swallowed here.
     */
    fun setEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()
        try {
            equalizer?.enabled = enabled
            if (enabled) {
                applySavedBandLevels()
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Marks the selection as custom without changing any stored level, then pushes the current
     * levels again.
     */
    fun setCustomPreset() {
        prefs.edit().putString(KEY_PRESET, PRESET_CUSTOM).apply()
        applySavedBandLevels()
    }

    /**
     * Only the first ten levels are stored, so a shorter preset leaves the higher bands at their
     * previous values.
     */
    fun applyPreset(preset: EqualizerPreset) {
        val editor = prefs.edit().putString(KEY_PRESET, preset.id)
        preset.levels.take(VIRTUAL_BANDS).forEachIndexed { index, level ->
            editor.putInt(bandKey(index), clampLevel(level))
        }
        editor.apply()
        applySavedBandLevels()
    }

    fun getBandCount(): Int = VIRTUAL_BANDS

    fun getBandLevel(band: Int): Int {
        val safeBand = band.coerceIn(0, VIRTUAL_BANDS - 1)
        val value = prefs.getInt(bandKey(safeBand), 0)
        return clampLevel(value)
    }

    /**
     * An out-of-range index is pulled to the nearest valid band, so band 12 writes band 9. Any
     * manual change switches the selected preset to custom.
     */
    fun setBandLevel(band: Int, level: Int) {
        val safeBand = band.coerceIn(0, VIRTUAL_BANDS - 1)
        prefs.edit()
            .putInt(bandKey(safeBand), clampLevel(level))
            .putString(KEY_PRESET, PRESET_CUSTOM)
            .apply()
        applySavedBandLevels()
    }

    /**
     * Prefers the live range, then the cached one, and falls back to ±1500 for any element the
     * array lacks.
     */
    fun getBandRange(): Pair<Int, Int> {
        val range = try {
            equalizer?.bandLevelRange ?: cachedRange
        } catch (_: Throwable) {
            cachedRange
        }
        val min = range.getOrNull(0)?.toInt() ?: -1500
        val max = range.getOrNull(1)?.toInt() ?: 1500
        return min to max
    }

    /**
     * Labels name the virtual bands, not hardware frequencies. Indexes outside 0..9 get a
     * one-based "Band n".
     */
    fun getBandLabel(band: Int): String {
        return VIRTUAL_BAND_LABELS.getOrNull(band) ?: "Band ${band + 1}"
    }

    fun resetBands() {
        val editor = prefs.edit().putString(KEY_PRESET, "flat")
        for (band in 0 until VIRTUAL_BANDS) {
            editor.putInt(bandKey(band), 0)
        }
        editor.apply()
        applySavedBandLevels()
    }

    private fun applySavedBandLevels() {
        val eq = equalizer ?: return
        val hardwareBandCount = getHardwareBandCount()
        val virtualLevels = (0 until VIRTUAL_BANDS).map { index -> getBandLevel(index) }
        val hardwareLevels = levelsForHardwareBands(virtualLevels, hardwareBandCount)
        for (band in 0 until hardwareBandCount) {
            // Each band is set on its own, so a failing band does not stop the others from being
            // applied.
            val level = hardwareLevels.getOrNull(band)?.let(::clampLevel) ?: 0
            try {
                eq.setBandLevel(band.toShort(), level.toShort())
            } catch (_: Throwable) {
            }
        }
    }

    private fun getHardwareBandCount(): Int {
        val live = try {
            equalizer?.numberOfBands?.toInt()
        } catch (_: Throwable) {
            null
        }
        return (live ?: cachedHardwareBandCount).coerceAtLeast(1)
    }

    // Linearly resamples the virtual band levels onto the device's band count.
    private fun levelsForHardwareBands(source: List<Int>, targetCount: Int): List<Int> {
        val safeTargetCount = targetCount.coerceAtLeast(1)
        if (safeTargetCount == source.size) return source.map(::clampLevel)
        // A single hardware band takes the middle virtual level, which is index 5 for ten levels.
        if (safeTargetCount == 1) return listOf(clampLevel(source[source.size / 2]))

        // Example: ten levels onto five bands gives a step of 9/4 = 2.25. Target 1 lands at
        // position 2.25, so left is 2 and fraction is 0.25. For Bass Boost, that gives 470 + 0.25
        // × (260 − 470) = 417.5, which rounds to 418.
        val maxSourceIndex = (source.size - 1).toFloat()
        return (0 until safeTargetCount).map { targetIndex ->
            val position = targetIndex.toFloat() * maxSourceIndex / (safeTargetCount - 1).toFloat()
            val left = position.toInt().coerceIn(0, source.lastIndex)
            // The right index is capped at the last band, so the final target (position 9) reads
            // source[9] with fraction 0.
            val right = (left + 1).coerceAtMost(source.lastIndex)
            val fraction = position - left.toFloat()
            clampLevel((source[left] + ((source[right] - source[left]) * fraction)).roundToInt())
        }
    }

    private fun ensureVirtualBandsInitialized() {
        val editor = prefs.edit()
        var changed = false
        for (band in 0 until VIRTUAL_BANDS) {
            val key = bandKey(band)
            if (!prefs.contains(key)) {
                editor.putInt(key, 0)
                changed = true
            }
        }
        if (changed) editor.apply()
    }

    /**
     * Reads the range anew on every call, so levels follow the live effect's limits when one is
     * attached.
     */
    private fun clampLevel(level: Int): Int {
        val (min, max) = getBandRange()
        return level.coerceIn(min, max)
    }

    /**
     * Clearing sessionId makes a later attach with the same id build a new effect instead of
     * returning early.
     */
    fun release() {
        releaseCurrent()
        sessionId = 0
    }

    private fun releaseCurrent() {
        try {
            equalizer?.release()
        } catch (_: Throwable) {
        }
        // The reference is dropped even if release throws, so isAvailable turns false.
        equalizer = null
    }

    private fun bandKey(band: Int): String = "band_$band"

    data class EqualizerPreset(
        val id: String,
        val title: String,
        val levels: List<Int>
    )

    private companion object {
        const val PREFS_NAME = "grind_media_equalizer"
        const val KEY_ENABLED = "enabled"
        const val KEY_PRESET = "preset"
        const val PRESET_CUSTOM = "custom"
        /**
         * Sets the number of stored levels, keys and labels, and every preset lists exactly this
         * many levels.
         */
        const val VIRTUAL_BANDS = 10
        const val DEFAULT_HARDWARE_BANDS = 5
        val VIRTUAL_BAND_LABELS = listOf("31 Hz", "62 Hz", "125 Hz", "250 Hz", "500 Hz", "1 kHz", "2 kHz", "4 kHz", "8 kHz", "16 kHz")
    }
}
