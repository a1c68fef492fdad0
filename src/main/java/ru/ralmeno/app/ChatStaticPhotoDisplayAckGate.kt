/*
 * Fires a one-shot callback once an ImageView bound to a given request key is really on screen:
 * attached, shown, in a visible and focused window, holding a drawable, not transparent and with
 * at least a tenth of its area visible. arm replaces any earlier registration for the view, and
 * the Registration then checks on pre-draw, on attach and through posted runnables. A passing
 * check schedules one confirmation on the next animation frame, which re-checks before completing.
 * A detach, a changed tag or a lost view reference cancels the wait without calling back.
 */
package ru.ralmeno.app

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import java.lang.ref.WeakReference
import java.util.WeakHashMap

object ChatStaticPhotoDisplayAckGate {
    /**
     * Minimum share of the view's area, in percent, that must be visible; a 200x100 view needs at
     * least 2000 visible pixels.
     */
    private const val MIN_VISIBLE_PERCENT = 10L
    /**
     * Keys are held weakly, so an entry can vanish once its view is collected; the value is a
     * WeakReference, so the Registration is kept alive only by the listeners it installs on the
     * view.
     */
    private val registrations = WeakHashMap<ImageView, WeakReference<Registration>>()

    fun arm(target: ImageView, requestKey: String, onDisplayed: () -> Unit) {
        // Cancelling first keeps at most one registration per view; the old one is disposed, so
        // its pending confirmation returns early.
        cancel(target)
        val registration = Registration(target, requestKey, onDisplayed)
        registrations[target] = WeakReference(registration)
        registration.install()
    }

    fun cancel(target: ImageView) {
        registrations.remove(target)?.get()?.dispose()
    }

    private fun complete(target: ImageView, registration: Registration) {
        // The identity check drops a confirmation from a registration that has since been replaced
        // or cancelled.
        if (registrations[target]?.get() !== registration) return
        // The entry is removed and disposed before the callback runs, so a callback that calls arm
        // again on the same view is not torn down by this completion.
        registrations.remove(target)
        registration.dispose()
        registration.onDisplayed()
    }

    private class Registration(
        target: ImageView,
        private val requestKey: String,
        val onDisplayed: () -> Unit,
    ) : ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
        private val targetRef = WeakReference(target)
        private var installedObserver: ViewTreeObserver? = null
        private var disposed = false
        private var confirmationScheduled = false

        fun install() {
            if (disposed) return
            val target = targetRef.get()
            if (target == null) {
                dispose()
                return
            }
            target.addOnAttachStateChangeListener(this)
            installPreDrawIfPossible()
            // The posted check covers a view that is already laid out and drawn, where no further
            // pre-draw may come.
            target.post { checkVisible() }
        }

        override fun onPreDraw(): Boolean {
            checkVisible()
            // Returning true never holds back the frame; the listener only observes.
            return true
        }

        override fun onViewAttachedToWindow(v: View) {
            installPreDrawIfPossible()
            v.post { checkVisible() }
        }

        override fun onViewDetachedFromWindow(v: View) {
            (v as? ImageView)?.let { cancel(it) }
        }

        fun dispose() {
            if (disposed) return
            disposed = true
            confirmationScheduled = false
            removePreDraw()
            targetRef.get()?.removeOnAttachStateChangeListener(this)
        }

        private fun installPreDrawIfPossible() {
            if (disposed) return
            val target = targetRef.get() ?: return
            if (!target.isAttachedToWindow) return
            val observer = target.viewTreeObserver
            // After a detach and reattach the view can report a different observer, so the
            // listener moves only when the observer changed.
            if (!observer.isAlive || installedObserver === observer) return
            removePreDraw()
            observer.addOnPreDrawListener(this)
            installedObserver = observer
        }

        private fun removePreDraw() {
            val observer = installedObserver
            installedObserver = null
            // Touching an observer that is no longer alive throws, so a dead one is just
            // forgotten.
            if (observer?.isAlive == true) observer.removeOnPreDrawListener(this)
        }

        private fun checkVisible() {
            if (disposed) return
            val target = targetRef.get() ?: run {
                dispose()
                return
            }
            // A changed tag means the view now shows another request, so this wait is abandoned.
            if (target.tag != requestKey) {
                cancel(target)
                return
            }
            if (!target.isAttachedToWindow || !target.isShown || target.visibility != View.VISIBLE) return
            if (target.windowVisibility != View.VISIBLE || !target.hasWindowFocus()) return
            if (target.drawable == null || target.width <= 0 || target.height <= 0 || target.alpha <= 0.01f) return

            val visible = Rect()
            if (!target.getGlobalVisibleRect(visible) || visible.isEmpty) return
            // Areas are computed in Long; for 300x200 the full area is 60000, so at least 6000
            // visible pixels are needed.
            val fullArea = target.width.toLong() * target.height.toLong()
            val visibleArea = visible.width().toLong() * visible.height().toLong()
            if (fullArea <= 0L || visibleArea < fullArea * MIN_VISIBLE_PERCENT / 100L) return
            // At most one confirmation is pending at a time, however many pre-draws pass.
            if (confirmationScheduled) return

            confirmationScheduled = true
            // Conditions are checked again a frame later, so a view that is only briefly visible
            // during a scroll does not confirm.
            target.postOnAnimation {
                confirmationScheduled = false
                if (disposed) return@postOnAnimation
                val currentTarget = targetRef.get() ?: return@postOnAnimation
                if (!isMeaningfullyVisible(currentTarget)) return@postOnAnimation
                complete(currentTarget, this)
            }
        }

        /**
         * Repeats the conditions of checkVisible without side effects, returning false where that
         * method would cancel or return.
         */
        private fun isMeaningfullyVisible(target: ImageView): Boolean {
            if (target.tag != requestKey) return false
            if (!target.isAttachedToWindow || !target.isShown || target.visibility != View.VISIBLE) return false
            if (target.windowVisibility != View.VISIBLE || !target.hasWindowFocus()) return false
            if (target.drawable == null || target.width <= 0 || target.height <= 0 || target.alpha <= 0.01f) return false
            val visible = Rect()
            if (!target.getGlobalVisibleRect(visible) || visible.isEmpty) return false
            val fullArea = target.width.toLong() * target.height.toLong()
            val visibleArea = visible.width().toLong() * visible.height().toLong()
            return fullArea > 0L && visibleArea >= fullArea * MIN_VISIBLE_PERCENT / 100L
        }
    }
}
