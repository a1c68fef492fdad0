/*
 * Stacks the composer bar above a media panel host in a vertical layout. The bar host wraps its
 * content, while the panel host's height is set directly in pixels. The panel host is forced to
 * zero height and hidden whenever no panel is attached. Callers attach a panel with setMediaPanel,
 * then adjust it with setMediaPanelHeightPx; release clears listeners and children for teardown.
 */
package ru.ralmeno.app

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.isVisible

/**
 * Хост нижней области композера: полоса ввода и под ней панель
 * медиа-материалов, которая может занимать место клавиатуры.
 */
internal class ChatComposerBottomSurfaceHost(context: Context) : LinearLayout(context) {
    /**
     * Acts as the sole flag for whether a panel is present; setMediaPanelHeightPx reads it to
     * decide the height.
     */
    private var mediaPanel: EmojiPanelView? = null
    private val barHost = FrameLayout(context)
    private val panelHost = FrameLayout(context).apply {
        clipChildren = true
        clipToPadding = true
        isVisible = false
    }

    init {
        orientation = VERTICAL
        // The root does not clip, but the panel host does, so panel content is cut off at whatever
        // height is currently set.
        clipChildren = false
        clipToPadding = false
        addView(
            barHost,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
        )
        // The panel host starts at zero height, so it takes no space until a panel and a positive
        // height arrive.
        addView(
            panelHost,
            LayoutParams(LayoutParams.MATCH_PARENT, 0),
        )
    }

    internal fun setComposerBar(view: View) {
        // Only one bar is held at a time; setting a new one drops the previous view.
        barHost.removeAllViews()
        barHost.addView(view, FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT,
        ))
    }

    internal fun setMediaPanel(panel: EmojiPanelView?, heightPx: Int) {
        panelHost.removeAllViews()
        mediaPanel = panel
        if (panel != null) {
            panelHost.addView(panel, FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
            ))
        }
        setMediaPanelHeightPx(heightPx)
    }

    internal fun setMediaPanelHeightPx(heightPx: Int) {
        // Negative heights become 0, and with no panel every height becomes 0; e.g. -20 gives 0
        // and the host is hidden.
        val clamped = if (mediaPanel == null) 0 else heightPx.coerceAtLeast(0)
        val params = panelHost.layoutParams as LayoutParams
        // Layout params are reassigned only on a real change, because assigning them requests a
        // new layout.
        if (params.height != clamped) {
            params.height = clamped
            panelHost.layoutParams = params
        }
        panelHost.isVisible = mediaPanel != null && clamped > 0
    }

    internal fun release() {
        // Animations and listeners are cleared across the whole tree before the children are
        // removed, so the walk still reaches the bar and the panel.
        releaseViewTree(this)
        mediaPanel = null
        panelHost.removeAllViews()
        barHost.removeAllViews()
        val params = panelHost.layoutParams as LayoutParams
        params.height = 0
        panelHost.layoutParams = params
        panelHost.isVisible = false
    }

    private fun releaseViewTree(view: View) {
        view.animate().cancel()
        view.setOnClickListener(null)
        view.setOnLongClickListener(null)
        view.setOnTouchListener(null)
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) releaseViewTree(view.getChildAt(index))
        }
    }

    internal fun removeMediaPanel() {
        mediaPanel = null
        panelHost.removeAllViews()
        setMediaPanelHeightPx(0)
    }

}
