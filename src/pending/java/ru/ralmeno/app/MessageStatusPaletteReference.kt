package ru.ralmeno.app

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A bound reference to messageStatusPalette; each invoke asks the activity again instead of
 * keeping the first palette.
 */
internal class MessageStatusPaletteReference(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    GrindChatShellActivity::class.java,
    "messageStatusPalette",
    "messageStatusPalette()Lru/ralmeno/app/ChatMessageStatusController\$Palette;",
    0,
), Function0<ChatMessageStatusController.Palette> {
    override operator fun invoke(): ChatMessageStatusController.Palette {
        return (receiver as GrindChatShellActivity).messageStatusPalette()
    }
}
