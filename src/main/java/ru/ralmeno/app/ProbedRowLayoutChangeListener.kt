package ru.ralmeno.app

import android.view.View

import kotlin.jvm.internal.Ref

/**
 * layoutPassCount is a shared Ref.IntRef, so listeners built with the same ref read and write one common
 * value, not separate copies.
 */
class ProbedRowLayoutChangeListener(
    private val activity: GrindChatShellActivity,
    private val trackedView: View,
    private val index: Int,
    private val layoutPassCount: Ref.IntRef,
    private val probe: ChatPerformanceProbe,
    private val firstTimestamp: Long,
    private val secondTimestamp: Long,
    private val tag: String
) : View.OnLayoutChangeListener {
    /**
     * Both new and old bounds are passed along, so the handler can compare them on every layout
     * change.
     */
    public override fun onLayoutChange(view: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        GrindChatShellActivity.onProbedLayoutChange(
            activity, trackedView, index, layoutPassCount, probe, firstTimestamp, secondTimestamp,
            tag, view, left, top, right,
            bottom, oldLeft, oldTop, oldRight, oldBottom
        )
    }
}
