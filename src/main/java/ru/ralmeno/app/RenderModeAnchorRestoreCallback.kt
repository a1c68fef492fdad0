package ru.ralmeno.app

import kotlin.jvm.internal.Ref

/**
 * resultRef is a shared Ref holder, not a copy, so a value set through it is seen by every holder
 * of the same ref.
 */
internal class RenderModeAnchorRestoreCallback(
    val activity: GrindChatShellActivity,
    val resultRef: Ref.ObjectRef<*>,
    val target: ChatTarget,
    val mode: GrindChatShellActivity.MessageRenderMode,
    val flag: Boolean,
    val timestamp: Long,
    val onComplete: Function0<*>,
    val callback: Function1<*, *>
) : (ChatTextMessageRecyclerSurface.AnchorRestoreReport) -> Any? {
    override fun invoke(report: ChatTextMessageRecyclerSurface.AnchorRestoreReport): Any? {
        return GrindChatShellActivity.onRenderModeAnchorRestored(this.activity, this.resultRef, this.target, this.mode, this.flag, this.timestamp, this.onComplete, this.callback, report);
    }
}
