/*
 * Keeps a side drawer's bottom padding clear of system bars, display cutouts and gesture areas.
 * The safe bottom is the largest of several inset kinds and a cached value.
 * requiredBottomPaddingPx removes the part of that safe zone that already lies below the drawer's
 * own bottom edge and adds the rest to the drawer's original bottom padding. install records the
 * original paddings once and applies a first estimate at once. It then recomputes from the insets
 * listener, layout changes, a one-shot pre-draw pass and a post after attach, all sharing
 * lastInsets so that a call without insets reuses the newest ones.
 */
package ru.ralmeno.app

import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Граница safe-area для боковых drawer-поверхностей.
 */
internal object ChatDrawerSystemBottomInsetBoundary {

    /**
     * Нижний safe-отступ: наибольшее из системных значений и кешированного,
     * поэтому используется правило max, а не суммы.
     */
    private fun reportedSafeBottomPx(insets: WindowInsetsCompat?, cachedSafeBottomPx: Int): Int {
        // getInsets on this combined mask gives, for each side, the largest value among system
        // bars and the cutout.
        val navigationAndCutoutTypes =
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        val visibleSystemBottom = insets
            ?.getInsets(navigationAndCutoutTypes)
            ?.bottom
            ?.coerceAtLeast(0)
            ?: 0

        /*
         * Иммерсивный режим может временно убрать системные бары; без стабильного
         * bottom док кратковременно лежал бы на границе экрана.
         */
        val stableSystemBottom = insets
            ?.let {
                // If this call throws, the stable value falls back to 0 rather than failing the
                // whole computation.
                runCatching { it.getInsetsIgnoringVisibility(navigationAndCutoutTypes).bottom }
                    .getOrDefault(0)
            }
            ?.coerceAtLeast(0)
            ?: 0

        /*
         * Жестовые и tappable-отступы учитываются по отдельности и входят в общий max.
         */
        val mandatoryGestureBottom = insets
            ?.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures())
            ?.bottom
            ?.coerceAtLeast(0)
            ?: 0
        val systemGestureBottom = insets
            ?.getInsets(WindowInsetsCompat.Type.systemGestures())
            ?.bottom
            ?.coerceAtLeast(0)
            ?: 0
        val tappableElementBottom = insets
            ?.getInsets(WindowInsetsCompat.Type.tappableElement())
            ?.bottom
            ?.coerceAtLeast(0)
            ?: 0
        // Example: in immersive mode visible is 0, stable is 48, system gestures are 32 and the
        // cache is 40, so the result is 48.
        return maxOf(
            visibleSystemBottom,
            stableSystemBottom,
            mandatoryGestureBottom,
            systemGestureBottom,
            tappableElementBottom,
            cachedSafeBottomPx.coerceAtLeast(0),
        )
    }

    /**
     * Example: base 16, reported 48, window bottom 2400 and drawer bottom 2380 give 20 already
     * excluded and 28 missing, so the result is 44. A drawer ending at or below the window bottom
     * gets the full 48, for 64. A drawer ending 100 px higher is clamped to 48 excluded, so the
     * result is 16.
     */
    internal fun requiredBottomPaddingPx(
        baseBottomPaddingPx: Int,
        reportedSafeBottomPx: Int,
        windowBottomOnScreenPx: Int,
        drawerBottomOnScreenPx: Int,
    ): Int {
        val base = baseBottomPaddingPx.coerceAtLeast(0)
        val reported = reportedSafeBottomPx.coerceAtLeast(0)
        /*
         * Часть inset, которую drawer уже не перекрывает (он заканчивается выше дна
         * окна), не добавляется повторно; добавляется только недостающая часть.
         */
        val alreadyExcluded = (windowBottomOnScreenPx.toLong() - drawerBottomOnScreenPx.toLong())
            .coerceIn(0L, reported.toLong())
        val missing = (reported.toLong() - alreadyExcluded).coerceAtLeast(0L)
        // The sum is done in Long and clamped, so large inputs cannot overflow Int.
        return (base.toLong() + missing).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    @Suppress("DEPRECATION")
    private fun resolveWindowBottomOnScreen(decorView: View, reportedSafeBottomPx: Int): Int {
        // On API 30 and later the window bounds are used; a zero value or a thrown exception falls
        // through to the decor-based estimate.
        if (Build.VERSION.SDK_INT >= 30) {
            val metricsBottom = runCatching {
                decorView.context.getSystemService(WindowManager::class.java)!!
                    .currentWindowMetrics
                    .bounds
                    .bottom
            }.getOrDefault(0)
            if (metricsBottom > 0) {
                return metricsBottom
            }
        }
        val decorLocation = IntArray(2)
        decorView.getLocationOnScreen(decorLocation)
        val decorBottom = decorLocation[1] + decorView.height
        // With this fallback, a drawer ending exactly at the decor bottom counts as already clear
        // of the whole inset and gets only its base padding.
        return (decorBottom.toLong() + reportedSafeBottomPx.coerceAtLeast(0))
            .coerceAtMost(Int.MAX_VALUE.toLong())
            .toInt()
    }

    fun install(
        drawer: View,
        decorView: View,
        cachedNavigationBottomInsetPx: () -> Int = { 0 },
    ) {
        // Every later setPadding rebuilds from these originals, so repeated passes never add inset
        // on top of inset.
        val baseLeft = drawer.paddingLeft
        val baseTop = drawer.paddingTop
        val baseRight = drawer.paddingRight
        val baseBottom = drawer.paddingBottom
        // Shared by all update paths; it keeps the last non-null insets seen.
        var lastInsets: WindowInsetsCompat? = ViewCompat.getRootWindowInsets(decorView)
        var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null

        // Returns true only when it changed the padding. It returns false when the drawer is
        // detached, has zero height, or already has the target padding.
        fun installApply(insets: WindowInsetsCompat?): Boolean {
            val currentInsets = insets
                ?: lastInsets
                ?: ViewCompat.getRootWindowInsets(drawer)
                ?: ViewCompat.getRootWindowInsets(decorView)
            if (currentInsets != null) {
                lastInsets = currentInsets
            }
            // Screen positions are meaningless before layout. lastInsets is still updated above so
            // that a later pass can use it.
            if (!drawer.isAttachedToWindow || drawer.height <= 0) {
                return false
            }
            val reportedSafeBottom = reportedSafeBottomPx(currentInsets, cachedNavigationBottomInsetPx())
            val drawerLocation = IntArray(2)
            drawer.getLocationOnScreen(drawerLocation)
            val drawerBottomOnScreen = drawerLocation[1] + drawer.height
            val windowBottomOnScreen = resolveWindowBottomOnScreen(decorView, reportedSafeBottom)
            val targetBottom = requiredBottomPaddingPx(
                baseBottomPaddingPx = baseBottom,
                reportedSafeBottomPx = reportedSafeBottom,
                windowBottomOnScreenPx = windowBottomOnScreen,
                drawerBottomOnScreenPx = drawerBottomOnScreen,
            )
            // Left, top and right are compared too, so padding changed elsewhere is restored to
            // the originals.
            if (
                drawer.paddingLeft == baseLeft &&
                drawer.paddingTop == baseTop &&
                drawer.paddingRight == baseRight &&
                drawer.paddingBottom == targetBottom
            ) {
                return false
            }
            drawer.setPadding(baseLeft, baseTop, baseRight, targetBottom)
            return true
        }

        // Only one pre-draw listener exists at a time; a second request while one is pending is
        // ignored.
        fun schedulePreDrawCorrection(v: View) {
            if (preDrawListener != null || !v.viewTreeObserver.isAlive) return
            val listener = object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    if (v.viewTreeObserver.isAlive) {
                        // The listener removes itself first, so it corrects exactly one frame.
                        v.viewTreeObserver.removeOnPreDrawListener(this)
                    }
                    preDrawListener = null
                    val paddingChanged = installApply(ViewCompat.getRootWindowInsets(v))

                    /*
                     * Если padding изменился, текущий кадр отменяется, чтобы он был
                     * отрисован уже с новым отступом.
                     */
                    return !paddingChanged
                }
            }
            preDrawListener = listener
            v.viewTreeObserver.addOnPreDrawListener(listener)
        }

        // With both screen positions at 0, nothing counts as excluded, so the full safe inset is
        // added (base 16 plus 48 gives 64). Later passes correct this once real positions are
        // known.
        val initialSafeBottom = reportedSafeBottomPx(lastInsets, cachedNavigationBottomInsetPx())
        val initialBottomPadding = requiredBottomPaddingPx(
            baseBottomPaddingPx = baseBottom,
            reportedSafeBottomPx = initialSafeBottom,
            windowBottomOnScreenPx = 0,
            drawerBottomOnScreenPx = 0,
        )
        if (drawer.paddingBottom != initialBottomPadding) {
            drawer.setPadding(baseLeft, baseTop, baseRight, initialBottomPadding)
        }

        // Layout callbacks carry no insets, so the cached lastInsets are used.
        val layoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            installApply(lastInsets)
        }

        val attachListener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.addOnLayoutChangeListener(layoutListener)
                schedulePreDrawCorrection(v)
                ViewCompat.requestApplyInsets(v)
                // After the current pass, padding is recomputed with fresh root insets and another
                // insets dispatch is requested.
                v.post {
                    if (v.isAttachedToWindow) {
                        installApply(ViewCompat.getRootWindowInsets(v))
                        ViewCompat.requestApplyInsets(v)
                    }
                }
            }

            // Cleanup also removes the attach listener itself and the insets listener, so a later
            // re-attach does not restart these updates.
            override fun onViewDetachedFromWindow(v: View) {
                preDrawListener?.let { listener ->
                    if (v.viewTreeObserver.isAlive) {
                        v.viewTreeObserver.removeOnPreDrawListener(listener)
                    }
                }
                preDrawListener = null
                v.removeOnLayoutChangeListener(layoutListener)
                ViewCompat.setOnApplyWindowInsetsListener(v, null)
                v.removeOnAttachStateChangeListener(this)
            }
        }

        ViewCompat.setOnApplyWindowInsetsListener(drawer) { _, insets ->
            installApply(insets)

            /*
             * Insets не потребляются, чтобы дочерние view тоже их получали.
             */
            insets
        }
        drawer.addOnAttachStateChangeListener(attachListener)
        // If the drawer is already attached, the attach callback will not fire for this
        // attachment, so the same setup runs directly here, without the post.
        if (drawer.isAttachedToWindow) {
            drawer.addOnLayoutChangeListener(layoutListener)
            schedulePreDrawCorrection(drawer)
            ViewCompat.requestApplyInsets(drawer)
        }
    }
}
