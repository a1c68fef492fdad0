/*
 * Turns the activity's messageStatusPalette method into a no-argument function that returns a
 * palette.
 */
package ru.ralmeno.app


internal class MessageStatusPaletteReference(private val receiver: GrindChatShellActivity) : Function0<ChatMessageStatusController.Palette> {
    override operator fun invoke(): ChatMessageStatusController.Palette {
        return receiver.messageStatusPalette()
    }
}
