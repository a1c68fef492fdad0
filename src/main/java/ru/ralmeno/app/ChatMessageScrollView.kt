/*
 * A ScrollView that hands every touch event it receives to an optional listener before normal
 * dispatch, so callers can observe gestures without consuming them.
 */
package ru.ralmeno.app

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

internal class ChatMessageScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ScrollView(context, attrs) {
    var onViewportTouchEvent: ((MotionEvent) -> Unit)? = null

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        onViewportTouchEvent?.invoke(event)
        return super.dispatchTouchEvent(event)
    }
}
