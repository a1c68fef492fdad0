package ru.ralmeno.app


/**
 * The arity of 2 passed to the constructor must match the two invoke parameters, mime and
 * fileName.
 */
internal class IsVideoMediaReference(private val receiver: Any) : Function2<String, String, Boolean> {
    override operator fun invoke(mime: String, fileName: String): Boolean {
        return (receiver as GrindChatShellActivity).isVideoMedia(mime, fileName)
    }
}
