package ru.ralmeno.app

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Maps a BoundsRequest to ExpandedBounds through the coordinator's resolveExpandedBounds. The name
 * and signature strings must keep matching that method if it changes.
 */
internal class ComposerRowResolveExpandedBoundsRef(
    receiver: ChatComposerViewportLiftCoordinator,
) : FunctionReferenceImpl(
    1,
    receiver,
    ChatComposerViewportLiftCoordinator::class.java,
    "resolveExpandedBounds",
    "resolveExpandedBounds(Lru/ralmeno/app/ChatComposerViewportLiftCoordinator\$BoundsRequest;)Lru/ralmeno/app/ChatComposerViewportLiftCoordinator\$ExpandedBounds;",
    0,
), (ChatComposerViewportLiftCoordinator.BoundsRequest) -> ChatComposerViewportLiftCoordinator.ExpandedBounds {
    override fun invoke(p1: ChatComposerViewportLiftCoordinator.BoundsRequest): ChatComposerViewportLiftCoordinator.ExpandedBounds =
        (receiver as ChatComposerViewportLiftCoordinator).resolveExpandedBounds(p1)
}
