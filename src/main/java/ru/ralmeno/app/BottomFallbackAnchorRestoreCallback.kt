package ru.ralmeno.app

/**
 * Takes the same report type as RenderModeAnchorRestoreCallback, but forwards only the surface,
 * target and two flags.
 */
internal class BottomFallbackAnchorRestoreCallback(
    val activity: GrindChatShellActivity,
    val surface: ChatTextMessageRecyclerSurface,
    val target: ChatTarget,
    val scrollToBottomOnMiss: Boolean,
    val requestReadAck: Boolean
) : (ChatTextMessageRecyclerSurface.AnchorRestoreReport) -> Any? {
    override fun invoke(report: ChatTextMessageRecyclerSurface.AnchorRestoreReport): Any? {
        return GrindChatShellActivity.onSurfaceAnchorRestored(this.activity, this.surface, this.target, this.scrollToBottomOnMiss, this.requestReadAck, report)
    }
}
