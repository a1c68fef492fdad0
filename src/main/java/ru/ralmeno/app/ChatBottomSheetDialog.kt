/*
 * Shows a panel anchored to the bottom of a dimmed full-screen window, and subclasses fill
 * containerLayout with their own views. onCreate places the container at the bottom of a
 * full-screen frame whose tap handler closes the dialog, so touches outside the panel dismiss it.
 */
package ru.ralmeno.app

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout

open class ChatBottomSheetDialog(
    protected val activity: Activity
) : Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar) {

    /**
     * The eight radii are x/y pairs clockwise from top-left, so only the top corners are rounded
     * by 18 dp and the bottom edge stays square.
     */
    protected val containerLayout: LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        background = GradientDrawable().apply {
            setColor(Color.parseColor("#0F0F12"))
            cornerRadii = floatArrayOf(dp(18f), dp(18f), dp(18f), dp(18f), 0f, 0f, 0f, 0f)
            setStroke(dpInt(1), Color.parseColor("#222631"))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        val rootLayout = FrameLayout(context).apply {
            setBackgroundColor(Color.TRANSPARENT)
            // Dismisses only while the dialog is shown and the activity is neither finishing nor
            // destroyed.
            setOnClickListener {
                if (isShowing && !activity.isFinishing && !activity.isDestroyed) {
                    dismiss()
                }
            }
        }

        // Clickable so taps inside the panel are consumed here instead of falling through to
        // rootLayout and dismissing the dialog.
        containerLayout.isClickable = true
        containerLayout.isFocusable = true

        val dragHandle = View(context).apply {
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#383C48"))
                cornerRadius = dp(3f)
            }
        }
        // The handle is appended at this point, so views a subclass adds to the container after
        // super.onCreate appear below it.
        containerLayout.addView(
            dragHandle,
            LinearLayout.LayoutParams(dpInt(38), dpInt(4)).apply {
                topMargin = dpInt(10)
                bottomMargin = dpInt(10)
                gravity = Gravity.CENTER_HORIZONTAL
            }
        )

        val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM
        )
        rootLayout.addView(containerLayout, layoutParams)
        setContentView(rootLayout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        window?.apply {
            setGravity(Gravity.BOTTOM)
            // A full-screen window lets rootLayout receive every tap outside the panel, and the
            // translucent black background dims what lies behind.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundDrawable(ColorDrawable(Color.parseColor("#88000000")))
            setWindowAnimations(android.R.style.Animation_InputMethod)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
    }

    protected fun dp(value: Float): Float {
        return value * activity.resources.displayMetrics.density
    }

    /**
     * Truncates toward zero: at density 2.625, dpInt(1) gives 2 and dpInt(38) gives 99.
     */
    internal fun dpInt(value: Int): Int {
        return (value * activity.resources.displayMetrics.density).toInt()
    }
}
