/*
 * Forwards transport and chat service outcomes to at most one attached Sink, after cleaning the
 * source and detail strings. The sink is held through a WeakReference, so once nothing else
 * references it, events stop reaching it even without a detach call.
 */
package ru.ralmeno.app

import java.lang.ref.WeakReference
import java.util.Locale

object ChatTransportEvidence {
    enum class Kind {
        CHAT_SERVICE_SUCCESS,
        INTERNET_PATH_SUCCESS,
        TRANSPORT_FAILURE,
        CHAT_SERVICE_FAILURE
    }

    data class Event(
        val kind: Kind,
        val source: String,
        val detail: String = ""
    )

    interface Sink {
        fun onTransportEvidence(event: Event)
    }

    private val lock = Any()
    private val unsafeSourceChars = Regex("[^a-z0-9_\\-]")
    private val unsafeDetailChars = Regex("[^A-Za-z0-9_.:\\-]")
    private var sinkRef: WeakReference<Sink>? = null

    internal fun attach(sink: Sink) {
        synchronized(lock) {
            sinkRef = WeakReference(sink)
        }
    }

    internal fun detach(sink: Sink) {
        synchronized(lock) {
            // This is an identity check, so detaching a sink that has already been replaced leaves
            // the newer one attached.
            if (sinkRef?.get() === sink) {
                sinkRef = null
            }
        }
    }

    internal fun reportChatServiceSuccess(source: String) {
        publish(Event(Kind.CHAT_SERVICE_SUCCESS, safeSource(source)))
    }

    internal fun reportInternetPathSuccess(source: String) {
        publish(Event(Kind.INTERNET_PATH_SUCCESS, safeSource(source)))
    }

    internal fun reportTransportFailure(source: String, detail: String = "") {
        publish(Event(Kind.TRANSPORT_FAILURE, safeSource(source), safeDetail(detail)))
    }

    internal fun reportChatServiceFailure(source: String, detail: String = "") {
        publish(Event(Kind.CHAT_SERVICE_FAILURE, safeSource(source), safeDetail(detail)))
    }

    /**
     * The sink is read under lock but called outside it, so a slow callback does not block other
     * reporters. A cleared reference is dropped and the event is discarded.
     */
    private fun publish(event: Event) {
        val sink = synchronized(lock) {
            sinkRef?.get().also {
                if (it == null) {
                    sinkRef = null
                }
            }
        } ?: return
        sink.onTransportEvidence(event)
    }

    /**
     * Example: "  Chat Socket " becomes "chat_socket". Input that is blank after trimming becomes
     * "unknown", and the result is capped at 48 characters.
     */
    private fun safeSource(source: String): String =
        source.trim()
            .lowercase(Locale.ROOT)
            .replace(unsafeSourceChars, "_")
            .take(48)
            .ifBlank { "unknown" }

    /**
     * Keeps case, dots and colons, caps the result at 96 characters, and may return an empty
     * string.
     */
    private fun safeDetail(detail: String): String =
        detail.trim()
            .replace(unsafeDetailChars, "_")
            .take(96)
}
