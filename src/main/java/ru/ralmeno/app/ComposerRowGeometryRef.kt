/*
 * Passes a view and its BubbleGeometry to the coordinator's onComposerGeometry, so callers only
 * need a two-argument function type.
 */
package ru.ralmeno.app

import android.view.View

internal class ComposerRowGeometryRef(
    private val receiver: ChatComposerViewportLiftCoordinator,
) : (View, ChatComposerViewportLiftCoordinator.BubbleGeometry) -> Unit {
    override fun invoke(p1: View, p2: ChatComposerViewportLiftCoordinator.BubbleGeometry) =
        (receiver as ChatComposerViewportLiftCoordinator).onComposerGeometry(p1, p2)
}
