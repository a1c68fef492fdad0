/*
 * Captures one option row's selected flag, container, key, position, count and label when built,
 * and on each click hands them with the clicked view to handleOptionRowClick.
 */
package ru.ralmeno.app

import android.view.View
import android.widget.LinearLayout

class OptionRowClickListener(
    val selected: Boolean,
    val container: LinearLayout,
    val activity: GrindChatShellActivity,
    val key: String,
    val position: Int,
    val count: Int,
    val label: String
) : View.OnClickListener {
    override fun onClick(view: View) {
        GrindChatShellActivity.handleOptionRowClick(this.selected, this.container, this.activity, this.key, this.position, this.count, this.label, view)
    }
}
