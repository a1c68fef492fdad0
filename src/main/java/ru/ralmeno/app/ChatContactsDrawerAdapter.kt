/*
 * Shows a fixed list of chat contacts in a RecyclerView drawer, one 64 dp row per contact. Each
 * holder is an empty FrameLayout. Binding clears it and inserts a freshly built row from
 * ChatDrawerUiController using the shared palette and callbacks, and recycling clears it again.
 */
package ru.ralmeno.app

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

class ChatContactsDrawerAdapter(
    private val context: Context,
    contacts: List<ChatContact>,
    private val palette: ChatDrawerUiController.Palette,
    private val callbacks: ChatDrawerUiController.Callbacks
) : RecyclerView.Adapter<ChatContactsDrawerAdapter.Holder>() {
    /**
     * A copy, so later changes to the caller's list do not alter the count or ids reported here.
     */
    private val items = contacts.toList()

    init {
        setHasStableIds(true)
    }

    /**
     * Stable ids come from contact user ids, and an out-of-range position yields NO_ID.
     */
    override fun getItemId(position: Int): Long = items.getOrNull(position)?.userId ?: RecyclerView.NO_ID

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val container = FrameLayout(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpInt(context, 64)
            )
        }
        return Holder(container)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val contact = items.getOrNull(position) ?: return
        // Clearing first keeps a reused holder from stacking an old row under the new one.
        holder.container.removeAllViews()
        holder.container.addView(
            ChatDrawerUiController.contactListRow(context, contact, palette, callbacks),
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
    }

    override fun onViewRecycled(holder: Holder) {
        holder.container.removeAllViews()
        super.onViewRecycled(holder)
    }

    class Holder(val container: FrameLayout) : RecyclerView.ViewHolder(container)
}
