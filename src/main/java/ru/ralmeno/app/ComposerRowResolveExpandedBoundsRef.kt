/*
 * Wraps the coordinator as a function value, so bounds resolution can go wherever a plain function
 * type is expected.
 */
package ru.ralmeno.app

/**
 * Maps a BoundsRequest to ExpandedBounds through the coordinator's resolveExpandedBounds.
 */
internal class ComposerRowResolveExpandedBoundsRef(
    private val receiver: ChatComposerViewportLiftCoordinator,
) : (ChatComposerViewportLiftCoordinator.BoundsRequest) -> ChatComposerViewportLiftCoordinator.ExpandedBounds {
    /**
     * Returns whatever resolveExpandedBounds yields, with no caching between calls.
     */
    override fun invoke(p1: ChatComposerViewportLiftCoordinator.BoundsRequest): ChatComposerViewportLiftCoordinator.ExpandedBounds =
        (receiver as ChatComposerViewportLiftCoordinator).resolveExpandedBounds(p1)
}
