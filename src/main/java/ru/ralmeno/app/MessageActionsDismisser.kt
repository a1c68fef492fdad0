/*
 * Forwards a no-argument callback to the given boundary's onDismiss.
 */
package ru.ralmeno.app

private class MessageActionsDismisser(
        private val boundary: ChatComposerImeActionBoundary,
    ) : () -> Unit {
        override fun invoke() {
            boundary.onDismiss()
        }
    }
