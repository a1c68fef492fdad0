package ru.ralmeno.app

import kotlin.jvm.internal.Ref

/**
 * reportRef is a shared Ref holder, not a copy, so a value set through it is seen by every holder
 * of the same ref.
 */
internal class RenderModeAnchorRestoreCallback(
    val activity: GrindChatShellActivity,
    val reportRef: Ref.ObjectRef<*>,
    val target: ChatTarget,
    val mode: GrindChatShellActivity.MessageRenderMode,
    val forced: Boolean,
    val startedAtMs: Long,
    val onComplete: Function0<*>,
    val onReport: Function1<*, *>
) : (ChatTextMessageRecyclerSurface.AnchorRestoreReport) -> Any? {
    override fun invoke(report: ChatTextMessageRecyclerSurface.AnchorRestoreReport): Any? {
        return GrindChatShellActivity.onRenderModeAnchorRestored(this.activity, this.reportRef, this.target, this.mode, this.forced, this.startedAtMs, this.onComplete, this.onReport, report)
    }
}
