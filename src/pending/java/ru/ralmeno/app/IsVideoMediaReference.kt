package ru.ralmeno.app

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The arity of 2 passed to the constructor must match the two invoke parameters, mime and
 * fileName.
 */
internal class IsVideoMediaReference(receiver: Any) : FunctionReferenceImpl(
    2,
    receiver,
    GrindChatShellActivity::class.java,
    "isVideoMedia",
    "isVideoMedia(Ljava/lang/String;Ljava/lang/String;)Z",
    0,
), Function2<String, String, Boolean> {
    override operator fun invoke(mime: String, fileName: String): Boolean {
        return (receiver as GrindChatShellActivity).isVideoMedia(mime, fileName)
    }
}
