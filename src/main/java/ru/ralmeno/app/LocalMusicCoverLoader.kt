/*
 * Supplies cover art for local tracks. loadCover shows an explicit cover URI, or an online cover
 * already cached on disk, through ImageLoader; otherwise it paints a gradient tile with an initial
 * and starts a background fetch so that a later call can find the cached file. Fetches run either
 * in one preload coroutine that walks a track list, or on a four-thread pool, where a shared set
 * of cleaned queries keeps one fetch per query in flight. Generated tiles live in a byte-sized LRU
 * cache that onTrimMemory and clear shrink or empty.
 */
package ru.ralmeno.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.util.LruCache
import android.widget.ImageView

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object LocalMusicCoverLoader {

    /**
     * Main.immediate skips dispatching when the caller is already on the main thread, and
     * SupervisorJob stops one failed child from cancelling the scope shared by preloads and
     * ImageLoader requests.
     */
    private val loaderScope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())
    /**
     * Holds only the latest preload, because each new preload cancels the previous one.
     */
    private var preloadJob: Job? = null

    /**
     * The budget is one thirty-second of the max heap, clamped to 2–8 MiB: a 256 MiB heap gives 8
     * MiB, while a 48 MiB heap gives 1.5 MiB, which is raised to 2 MiB.
     */
    private val generativeCache = object : LruCache<String, Bitmap>(
        (Runtime.getRuntime().maxMemory() / 32).toInt().coerceIn(2097152, 8388608)
    ) {
        // Counting bytes makes the cap limit pixel memory; a 120 px ARGB_8888 tile costs 57,600
        // bytes.
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    private val GRADIENT_PALETTES = arrayOf(
        intArrayOf(Color.rgb(124, 58, 237), Color.rgb(6, 182, 212)),
        intArrayOf(Color.rgb(217, 70, 239), Color.rgb(249, 115, 22)),
        intArrayOf(Color.rgb(16, 185, 129), Color.rgb(59, 130, 246)),
        intArrayOf(Color.rgb(244, 63, 94), Color.rgb(139, 92, 246)),
        intArrayOf(Color.rgb(234, 88, 12), Color.rgb(234, 179, 8)),
        intArrayOf(Color.rgb(79, 70, 229), Color.rgb(236, 72, 153))
    )

    /**
     * Uses four daemon threads at one step below normal priority for on-demand fetches.
     */
    private val executor = Executors.newFixedThreadPool(4, object : ThreadFactory {
        private var count = 0
        override fun newThread(r: Runnable): Thread {
            count++
            val thread = Thread(r, "local-cover-fetcher-$count")
            thread.isDaemon = true
            thread.priority = Thread.NORM_PRIORITY - 1
            return thread
        }
    })

    /**
     * Holds the cleaned queries whose fetch is queued or running.
     */
    private val inFlightFetches = ConcurrentHashMap.newKeySet<String>()

    fun startBackgroundPreload(context: Context, tracks: List<LocalTrack>) {
        val appContext = context.applicationContext
        // Cancellation is cooperative, so the old job stops at its next isActive check or
        // suspension.
        preloadJob?.cancel()
        preloadJob = loaderScope.launch(Dispatchers.IO) {
            for (track in tracks) {
                // Checked before each track, so a cancel takes effect between tracks.
                if (!isActive) break
                val existingCover = track.coverUri.trim()
                // Tracks with their own cover URI need no online lookup.
                if (existingCover.isNotBlank()) continue
                val query = OnlineCoverFetcher.cleanQuery(track.displayArtist, track.title)
                if (query.isBlank()) continue
                val cachedFile = OnlineCoverFetcher.getCachedOnlineCoverFile(
                    context = appContext,
                    artist = track.displayArtist,
                    title = track.title
                )
                // Only a cache miss triggers a fetch; the 80 ms pause that follows spaces out
                // requests and is also a cancellation point.
                if (cachedFile == null) {
                    OnlineCoverFetcher.fetchAndCacheCover(
                        context = appContext,
                        artist = track.displayArtist,
                        title = track.title
                    )
                    delay(80L)
                }
            }
        }
    }

    fun stopPreload() {
        preloadJob?.cancel()
        preloadJob = null
    }

    fun fetchCoverAsync(context: Context, artist: String, title: String) {
        val appContext = context.applicationContext
        val query = OnlineCoverFetcher.cleanQuery(artist, title)
        if (query.isBlank()) return
        // If add returns false, the same query is already in flight, so repeated loadCover calls
        // for one track queue only one fetch.
        if (!inFlightFetches.add(query)) return
        executor.execute {
            try {
                OnlineCoverFetcher.fetchAndCacheCover(
                    context = appContext,
                    artist = artist,
                    title = title
                )
            } finally {
                // Removed in finally, so a failed fetch still lets the query be retried later.
                inFlightFetches.remove(query)
            }
        }
    }

    /**
     * This call never redraws the view with a cover fetched after it returns; the fetched cover
     * appears only on a later call that finds the cached file.
     */
    fun loadCover(
        imageView: ImageView,
        coverUri: String?,
        title: String = "",
        artist: String = "",
        targetSizePx: Int = 120,
        radiusPx: Int = 0
    ) {
        val context = imageView.context
        val existingCoverUri = coverUri?.trim().orEmpty()
        val resolvedCoverUri = if (existingCoverUri.isNotBlank()) {
            existingCoverUri
        } else {
            val cachedFile = OnlineCoverFetcher.getCachedOnlineCoverFile(
                context = context,
                artist = artist,
                title = title
            )
            cachedFile?.let { Uri.fromFile(it).toString() }.orEmpty()
        }

        if (resolvedCoverUri.isNotBlank()) {
            val sizeDp = context.resources.displayMetrics.density.let {
                // Converts pixels to dp for ImageLoader, with a minimum of 48: 120 px at density
                // 2.0 gives 60 dp, and at 3.0 gives 40, which is raised to 48.
                if (it > 0f) (targetSizePx / it).toInt().coerceAtLeast(48) else 48
            }
            ImageLoader.loadRounded(
                context = context,
                scope = loaderScope,
                url = resolvedCoverUri,
                view = imageView,
                radiusPx = radiusPx,
                targetDp = sizeDp
            )
            return
        }

        val genBitmap = generateGenerativeCover(title, artist, targetSizePx)
        // The tag records which query the shown generated tile belongs to.
        imageView.tag = "gen_" + OnlineCoverFetcher.cleanQuery(artist, title)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        if (genBitmap != null) {
            imageView.setImageBitmap(genBitmap)
        } else {
            // Clears any previous image when no bitmap could be allocated.
            imageView.setImageDrawable(null)
        }

        val query = OnlineCoverFetcher.cleanQuery(artist, title)
        if (query.isNotBlank()) {
            fetchCoverAsync(context, artist, title)
        }
    }

    /**
     * Returns null only when even an RGB_565 bitmap cannot be allocated.
     */
    fun generateGenerativeCover(title: String, artist: String, sizePx: Int): Bitmap? {
        // Clamped to 80–400 px, so 48 becomes 80 and 1000 becomes 400.
        val safeSize = sizePx.coerceIn(80, 400)
        val cleanArtist = artist.trim().lowercase(Locale.ROOT)
        val cleanTitle = title.trim().lowercase(Locale.ROOT)
        // The key includes the size, so one track shown at two sizes takes two cache entries.
        val cacheKey = "${cleanArtist}_${cleanTitle}_$safeSize"

        // A recycled bitmap cannot be drawn, so that case falls through and the tile is redrawn.
        generativeCache.get(cacheKey)?.let { cached ->
            if (!cached.isRecycled) return cached
        }

        // Palette is picked deterministically from the artist, or the title when the artist is blank
        val seed = artist.trim().ifBlank { title.trim() }.hashCode()
        // floorMod keeps negative hash codes in range: a seed of -7 gives index 5, where % would
        // give -1.
        val palette = GRADIENT_PALETTES[Math.floorMod(seed, GRADIENT_PALETTES.size)]

        val bitmap = try {
            Bitmap.createBitmap(safeSize, safeSize, Bitmap.Config.ARGB_8888)
        } catch (e: OutOfMemoryError) {
            // Emptying the tile cache frees memory before the retry in RGB_565, which uses 2 bytes
            // per pixel instead of 4.
            generativeCache.evictAll()
            try {
                Bitmap.createBitmap(safeSize, safeSize, Bitmap.Config.RGB_565)
            } catch (e1: OutOfMemoryError) {
                return null
            }
        } ?: return null

        val canvas = Canvas(bitmap)

        val shader = LinearGradient(
            0f, 0f,
            safeSize.toFloat(), safeSize.toFloat(),
            palette[0], palette[1],
            Shader.TileMode.CLAMP
        )

        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader }
        // The corner radius is 18% of the side, which is 21.6 px for a 120 px tile.
        canvas.drawRoundRect(
            0f, 0f,
            safeSize.toFloat(), safeSize.toFloat(),
            safeSize * 0.18f, safeSize * 0.18f,
            bgPaint
        )

        val initial = artist.trim().firstOrNull { it.isLetterOrDigit() }
            ?: title.trim().firstOrNull { it.isLetterOrDigit() }
            ?: '♫'

        val letter = initial.uppercaseChar().toString()
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = safeSize * 0.44f
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
            setShadowLayer(safeSize * 0.05f, 0f, safeSize * 0.02f, Color.argb(100, 0, 0, 0))
        }

        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the glyph is centred vertically.
        val textY = safeSize / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(letter, safeSize / 2f, textY, textPaint)

        generativeCache.put(cacheKey, bitmap)
        return bitmap
    }

    fun onTrimMemory(level: Int) {
        when {
            // The higher threshold is checked first. BACKGROUND and above empty the cache, levels
            // from UI_HIDDEN up to BACKGROUND halve it, and lower levels leave it unchanged.
            level >= android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> {
                generativeCache.evictAll()
            }
            level >= android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> {
                generativeCache.trimToSize(generativeCache.maxSize() / 2)
            }
        }
    }

    fun clear() {
        generativeCache.evictAll()
    }
}
