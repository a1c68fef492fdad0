/*
 * Registers a receive-content listener on the chat input that takes at most one URI item from
 * keyboard or paste payloads, limited to the attachment MIME types, and hands it to a callback.
 * Binding clears the listener on its first release and ignores later calls.
 */
package ru.ralmeno.app

import android.net.Uri
import android.widget.EditText
import androidx.core.util.component1
import androidx.core.util.component2
import androidx.core.view.ContentInfoCompat
import androidx.core.view.OnReceiveContentListener
import androidx.core.view.ViewCompat

internal object ChatComposerRichContentReceiver {
    internal val MIME_TYPES = ChatAttachmentPolicy.ALLOWED_MIME_TYPES.sorted().toTypedArray()

    internal class ContentLease(
        internal val uri: Uri,
        private val permissionPayload: ContentInfoCompat
    ) {
        internal fun keepPermissionAlive() {
            // Touches the received payload so that it stays referenced.
            permissionPayload.clip.itemCount
        }
    }

    internal class Binding(private val input: EditText) {
        private var released = false

        internal fun release() {
            if (released) return
            released = true
            ViewCompat.setOnReceiveContentListener(input, null, null)
        }
    }

    internal fun bind(input: EditText, onContent: (ContentLease) -> Unit): Binding {
        ViewCompat.setOnReceiveContentListener(
            input,
            MIME_TYPES,
            OnReceiveContentListener { _, payload ->
                var hasAttachment = false
                // Only the first item with a URI goes to accepted. Every other item, including
                // text without a URI, goes to remaining and is left for the view's default
                // handling.
                val (accepted, remaining) = payload.partition { item ->
                    val accept = !hasAttachment && item.uri != null
                    if (accept) hasAttachment = true
                    accept
                }
                val uri = accepted?.clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
                if (uri != null) {
                    try {
                        // If the callback throws, the whole payload is returned as unconsumed, so
                        // the view's default handling receives it instead.
                        onContent(ContentLease(uri, accepted))
                    } catch (e: Exception) {
                        return@OnReceiveContentListener payload
                    }
                }
                remaining
            }
        )
        return Binding(input)
    }
}
