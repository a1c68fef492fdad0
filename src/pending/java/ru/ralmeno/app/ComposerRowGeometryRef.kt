package ru.ralmeno.app

import android.view.View
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards a view and its BubbleGeometry to the coordinator's onComposerGeometry. The arity of 2
 * must match those two parameters.
 */
internal class ComposerRowGeometryRef(
    receiver: ChatComposerViewportLiftCoordinator,
) : FunctionReferenceImpl(
    2,
    receiver,
    ChatComposerViewportLiftCoordinator::class.java,
    "onComposerGeometry",
    "onComposerGeometry(Landroid/view/View;Lru/ralmeno/app/ChatComposerViewportLiftCoordinator\$BubbleGeometry;)V",
    0,
), (View, ChatComposerViewportLiftCoordinator.BubbleGeometry) -> Unit {
    override fun invoke(p1: View, p2: ChatComposerViewportLiftCoordinator.BubbleGeometry) =
        (receiver as ChatComposerViewportLiftCoordinator).onComposerGeometry(p1, p2)
}
