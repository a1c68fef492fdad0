/*
 * Builds chat wallpaper drawables from settings snapshots: no content for the default mode, a
 * catalog drawable for built-in ids, or a decoded image for a custom file. Content can be wrapped
 * with a translucent black layer sized by the overlay percent. The bundled default bitmaps and the
 * last custom bitmap are held through weak references, so the collector may reclaim them, and all
 * cache access is serialized on the object lock. Callers that replace a custom file can call
 * invalidateCustom to drop its cached bitmap.
 */
package ru.ralmeno.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable

import java.io.File
import java.lang.ref.WeakReference

import kotlin.ranges.coerceIn

object ChatWallpaperRenderer {
    const val DEFAULT_DARK_WALLPAPER_OVERLAY_PERCENT = 60
    const val DEFAULT_LIGHT_WALLPAPER_OVERLAY_PERCENT = 0

    /**
     * Key of the cached custom bitmap: a hit needs the same absolute path, modification time and
     * length. invalidateCustom resets the key to the empty path and Long.MIN_VALUE.
     */
    private var cachedCustomPath = ""
    private var cachedCustomLastModified = Long.MIN_VALUE
    private var cachedCustomLength = Long.MIN_VALUE
    private var cachedCustomBitmap: WeakReference<Bitmap?> = WeakReference(null)
    private var cachedBundledDefaultDarkBitmap: WeakReference<Bitmap?> = WeakReference(null)
    private var cachedBundledDefaultLightBitmap: WeakReference<Bitmap?> = WeakReference(null)

    /**
     * Only the built-in mode produces a drawable here; the default and custom modes yield null, as
     * no file is passed.
     */
    fun create(snapshot: ChatSettingsSnapshot): Drawable? =
        if (snapshot.wallpaperMode == ChatWallpaperMode.BUILT_IN) {
            createBuiltIn(
                id = snapshot.builtInWallpaperId,
                overlayPercent = snapshot.wallpaperOverlayPercent
            )
        } else {
            null
        }

    /**
     * Uses the same mode dispatch as createContent, then adds the overlay; a null content result
     * stays null.
     */
    fun create(
        snapshot: ChatSettingsSnapshot,
        customWallpaperFile: File?
    ): Drawable? =
        createContent(snapshot, customWallpaperFile)?.withOverlay(
            snapshot.wallpaperOverlayPercent
        )

    fun createContent(
        snapshot: ChatSettingsSnapshot,
        customWallpaperFile: File?
    ): Drawable? = when (snapshot.wallpaperMode) {
        ChatWallpaperMode.DEFAULT -> null
        ChatWallpaperMode.BUILT_IN -> createBuiltInContent(snapshot.builtInWallpaperId)
        ChatWallpaperMode.CUSTOM -> createCustomContent(customWallpaperFile)
    }

    /**
     * Decodes from the application context's resources and returns null if decoding fails.
     */
    fun createDefaultDarkContent(context: Context): Drawable? =
        loadBundledDefaultDarkBitmap(context.applicationContext)?.let(::ChatCustomWallpaperDrawable)

    fun createDefaultLightContent(context: Context): Drawable? =
        loadBundledDefaultLightBitmap(context.applicationContext)?.let(::ChatCustomWallpaperDrawable)

    fun createBuiltIn(id: String, overlayPercent: Int): Drawable? =
        createBuiltInContent(id)?.withOverlay(overlayPercent)

    fun createBuiltInContent(id: String): Drawable? =
        if (ChatWallpaperCatalog.isSupported(id)) {
            ChatBuiltInWallpaperDrawable(id)
        } else {
            null
        }

    fun createCustom(file: File?, overlayPercent: Int): Drawable? =
        createCustomContent(file)?.withOverlay(overlayPercent)

    /**
     * Missing, non-regular or empty files give null before any decode is tried.
     */
    fun createCustomContent(file: File?): Drawable? =
        if (file != null && file.isFile && file.length() > 0L) {
            val bitmap = loadCustomBitmap(file)
            bitmap?.let(::ChatCustomWallpaperDrawable)
        } else {
            null
        }

    private fun Drawable.withOverlay(overlayPercent: Int): Drawable {
        val normalizedPercent = overlayPercent.coerceIn(0, 80)
        if (normalizedPercent == 0) return this
        // The percent is clamped to 0..80 and scaled to alpha with truncation: 60 gives 153, 80
        // gives 204, and 0 returns the drawable unwrapped.
        val overlayAlpha = (normalizedPercent.toFloat() / 100f * 255f)
            .toInt()
            .coerceIn(0, 255)
        // The black layer comes second, so it is drawn over the content.
        return LayerDrawable(
            arrayOf(
                this,
                ColorDrawable(Color.argb(overlayAlpha, 0, 0, 0))
            )
        )
    }

    @Synchronized
    private fun loadBundledDefaultDarkBitmap(context: Context): Bitmap? {
        // Reuses the bitmap only while it is still referenced and not recycled. Otherwise it
        // decodes again in ARGB_8888; a thrown error or null decode returns null and leaves the
        // cache unchanged.
        cachedBundledDefaultDarkBitmap.get()?.let { bitmap ->
            if (!bitmap.isRecycled) return bitmap
        }

        val bitmap = runCatching {
            BitmapFactory.decodeResource(
                context.resources,
                R.drawable.chat_default_dark_wallpaper,
                BitmapFactory.Options().apply {
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
            )
        }.getOrNull() ?: return null

        cachedBundledDefaultDarkBitmap = WeakReference(bitmap)
        return bitmap
    }

    @Synchronized
    private fun loadBundledDefaultLightBitmap(context: Context): Bitmap? {
        cachedBundledDefaultLightBitmap.get()?.let { bitmap ->
            if (!bitmap.isRecycled) return bitmap
        }

        val bitmap = runCatching {
            BitmapFactory.decodeResource(
                context.resources,
                R.drawable.chat_default_light_wallpaper,
                BitmapFactory.Options().apply {
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
            )
        }.getOrNull() ?: return null

        cachedBundledDefaultLightBitmap = WeakReference(bitmap)
        return bitmap
    }

    /**
     * The entry is reset when no file is given, when nothing is cached, or when the file matches
     * the cached path; a different file leaves the cache as it is.
     */
    @Synchronized
    fun invalidateCustom(file: File? = null) {
        if (file == null || cachedCustomPath.isEmpty() || cachedCustomPath == file.absolutePath) {
            cachedCustomPath = ""
            cachedCustomLastModified = Long.MIN_VALUE
            cachedCustomLength = Long.MIN_VALUE
            cachedCustomBitmap.clear()
            cachedCustomBitmap = WeakReference(null)
        }
    }

    @Synchronized
    private fun loadCustomBitmap(file: File): Bitmap? {
        val path = file.absolutePath
        // Path, time and length are read before decoding, and these values become the stored key
        // for the decoded bitmap.
        val lastModified = file.lastModified()
        val length = file.length()
        cachedCustomBitmap.get()?.let { bitmap ->
            if (!bitmap.isRecycled &&
                cachedCustomPath == path &&
                cachedCustomLastModified == lastModified &&
                cachedCustomLength == length
            ) {
                return bitmap
            }
        }

        // A failed decode returns null and keeps the previous cache entry.
        val bitmap = runCatching {
            BitmapFactory.decodeFile(
                path,
                BitmapFactory.Options().apply {
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
            )
        }.getOrNull() ?: return null

        cachedCustomPath = path
        cachedCustomLastModified = lastModified
        cachedCustomLength = length
        cachedCustomBitmap = WeakReference(bitmap)
        return bitmap
    }
}
