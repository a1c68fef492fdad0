/*
 * A rebuild commit is deferred only while the viewport is moving, a list is already rendered, the
 * target is the same and the current viewport would be preserved.
 */
package ru.ralmeno.app

internal object ChatMessageListRebuildCommitPolicy {
    fun shouldDefer(
        viewportInMotion: Boolean,
        hasRenderedMessageList: Boolean,
        sameTarget: Boolean,
        preservesCurrentViewport: Boolean
    ): Boolean {
        return viewportInMotion &&
            hasRenderedMessageList &&
            sameTarget &&
            preservesCurrentViewport
    }
}
