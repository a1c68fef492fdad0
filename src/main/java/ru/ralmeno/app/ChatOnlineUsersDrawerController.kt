/*
 * Shows a dimmed full-screen overlay on a host view group, with a list of online users that slides
 * in from the end edge, and keeps that list updated from a coordinator while it is open. open()
 * builds the overlay and the drawer, attaches them, slides the drawer in and starts the
 * coordinator. The coordinator then pushes states through updateState into the drawer. close()
 * stops the coordinator, slides the drawer out, then detaches everything and calls onClosed.
 * dismissImmediately tears everything down without animation and without onClosed. The closing
 * flag blocks a second open or close while the exit animation runs.
 */
package ru.ralmeno.app

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope

internal class ChatOnlineUsersDrawerController(
    private val activity: Activity,
    scope: CoroutineScope,
    private val host: () -> ViewGroup?,
    private val currentOwnerAppUserId: () -> Long,
    private val currentRoomId: () -> Long,
    private val canOpen: () -> Boolean,
    private val currentPalette: () -> ChatThemePalette,
    private val loadAvatar: (String, ImageView, TextView) -> Unit,
    private val onUserClick: (ChatLayerOnlineUser, View) -> Unit,
    private val onOpening: () -> Unit = {},
    private val onClosed: () -> Unit = {}
) {
    private var overlay: FrameLayout? = null
    private var drawerView: ChatOnlineUsersDrawerView? = null
    private var closing: Boolean = false

    private val coordinator = ChatOnlineUsersCoordinator(
        scope,
        currentOwnerAppUserId,
        currentRoomId,
        ::updateState
    )

    fun isOpen(): Boolean = overlay != null

    fun open() {
        if (overlay != null || closing || !canOpen()) return
        val targetHost = host() ?: return
        val owner = currentOwnerAppUserId()
        val room = currentRoomId()
        // Non-positive ids mean there is no user or room, so nothing opens and onOpening is not
        // called.
        if (owner <= 0L || room <= 0L) return

        onOpening()

        val nextOverlay = FrameLayout(activity).apply {
            setBackgroundColor(Color.argb(105, 0, 0, 0))
            isClickable = true
        }
        // The width is the screen width minus 46dp, capped at 310dp and then raised to at least
        // 260dp. For example, 400dp gives 354dp, which is capped to 310dp; 290dp gives 244dp,
        // which is raised to 260dp.
        val drawerWidth = ((activity.resources.displayMetrics.widthPixels - dpInt(activity, 46)).coerceAtMost(dpInt(activity, 310))).coerceAtLeast(dpInt(activity, 260))
        val nextDrawer = ChatOnlineUsersDrawerView(
            activity,
            currentPalette(),
            ::close,
            loadAvatar,
            onUserClick
        ).apply {
            // The empty listener consumes taps on the drawer so they do not reach the overlay's
            // close listener.
            setOnClickListener { }
            update(ChatOnlineUsersCoordinator.State(true))
        }
        nextOverlay.addView(
            nextDrawer,
            FrameLayout.LayoutParams(
                drawerWidth,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.END
            )
        )
        nextOverlay.setOnClickListener { close() }
        overlay = nextOverlay
        drawerView = nextDrawer
        targetHost.addView(nextOverlay, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // The drawer starts shifted off screen by its full width and slides to zero in 150ms.
        nextDrawer.translationX = drawerWidth.toFloat()
        nextDrawer.animate().translationX(0f).setDuration(150L).start()
        coordinator.start()
    }

    fun close() {
        val currentOverlay = overlay ?: return
        if (closing) return
        closing = true
        val targetHost = host()
        // If drawerView is null, the overlay's first child is used instead.
        val currentDrawer = drawerView ?: currentOverlay.getChildAt(0)
        coordinator.stop()
        // Without a host or a drawer, the overlay is removed at once with no exit animation.
        if (targetHost == null || currentDrawer == null) {
            (currentOverlay.parent as? ViewGroup)?.removeView(currentOverlay)
            // The identity checks clear a field only if it still refers to the view being removed.
            if (overlay === currentOverlay) overlay = null
            if (drawerView === currentDrawer) drawerView = null
            closing = false
            onClosed()
            return
        }
        // While the drawer slides out, the overlay no longer handles taps.
        currentOverlay.isClickable = false
        currentDrawer.animate()
            .translationX(currentDrawer.width.toFloat())
            .setDuration(120L)
            .withEndAction {
                (currentOverlay.parent as? ViewGroup)?.removeView(currentOverlay)
                if (overlay === currentOverlay) overlay = null
                if (drawerView === currentDrawer) drawerView = null
                closing = false
                onClosed()
            }
            .start()
    }

    fun dismissImmediately() {
        coordinator.stop()
        drawerView?.animate()?.cancel()
        overlay?.let { item -> (item.parent as? ViewGroup)?.removeView(item) }
        overlay = null
        drawerView = null
        closing = false
    }

    // If the overlay was detached from outside, all state is reset instead of updating a view that
    // is no longer shown.
    private fun updateState(state: ChatOnlineUsersCoordinator.State) {
        if (overlay == null) return
        if (overlay?.parent == null) {
            dismissImmediately()
            return
        }
        drawerView?.update(state)
    }
}
