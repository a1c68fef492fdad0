/*
 * Draws one wallpaper drawable across the whole view. setWallpaper swaps the drawable, moves the
 * callback from the old one to the new one, copies the view's drawable state, and hides the view
 * when there is no drawable. Size changes resize the bounds, and attach and detach set or clear
 * the callback, so the drawable can request redraws only while the view is attached.
 */
package ru.ralmeno.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.View

class ChatWallpaperSurfaceView(context: Context) : View(context) {
    private var wallpaperDrawable: Drawable? = null

    fun setWallpaper(drawable: Drawable?) {
        // Setting the same instance again only reattaches the callback, refreshes the bounds and
        // redraws; visibility and state are left alone.
        if (wallpaperDrawable === drawable) {
            drawable?.callback = this
            updateWallpaperBounds()
            invalidate()
            return
        }
        wallpaperDrawable?.callback = null
        wallpaperDrawable = drawable
        drawable?.callback = this
        drawable?.state = drawableState
        visibility = if (drawable == null) GONE else VISIBLE
        updateWallpaperBounds()
        invalidate()
    }

    internal fun currentWallpaperForTest(): Drawable? = wallpaperDrawable

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        wallpaperDrawable?.draw(canvas)
    }

    override fun onSizeChanged(width: Int, height: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(width, height, oldw, oldh)
        updateWallpaperBounds()
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        wallpaperDrawable?.state = drawableState
    }

    /**
     * Lets invalidateSelf from the current wallpaper trigger a redraw of this view.
     */
    override fun verifyDrawable(who: Drawable): Boolean =
        who === wallpaperDrawable || super.verifyDrawable(who)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        wallpaperDrawable?.callback = this
    }

    override fun onDetachedFromWindow() {
        wallpaperDrawable?.callback = null
        super.onDetachedFromWindow()
    }

    /**
     * Bounds cover the view from its origin, with negative sizes clamped to zero.
     */
    private fun updateWallpaperBounds() {
        wallpaperDrawable?.setBounds(
            0,
            0,
            width.coerceAtLeast(0),
            height.coerceAtLeast(0)
        )
    }
}
