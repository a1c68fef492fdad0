package ru.ralmeno.app


/**
 * Asks the activity whether a file with this mime and name is a video.
 */
internal class IsVideoMediaReference(private val receiver: GrindChatShellActivity) : Function2<String, String, Boolean> {
    override operator fun invoke(mime: String, fileName: String): Boolean {
        return receiver.isVideoMedia(mime, fileName)
    }
}
