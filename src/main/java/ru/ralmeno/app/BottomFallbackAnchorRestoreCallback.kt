package ru.ralmeno.app

/**
 * Takes the same report type as the render-mode listener, but forwards only the surface, target
 * and two flags.
 */
internal class BottomFallbackAnchorRestoreCallback(
    val activity: GrindChatShellActivity,
    val surface: ChatTextMessageRecyclerSurface,
    val target: ChatTarget,
    val primaryFlag: Boolean,
    val secondaryFlag: Boolean
) : (ChatTextMessageRecyclerSurface.AnchorRestoreReport) -> Any? {
    override fun invoke(report: ChatTextMessageRecyclerSurface.AnchorRestoreReport): Any? {
        return GrindChatShellActivity.onSurfaceAnchorRestored(this.activity, this.surface, this.target, this.primaryFlag, this.secondaryFlag, report);
    }
}
