/*
 * Tells DiffUtil how two message snapshots differ: items match by stableId, while content equality
 * and change payloads are left to the adapter's sameContents and changePayload.
 */
package ru.ralmeno.app

import androidx.recyclerview.widget.DiffUtil

internal class MessageAdapterSubmitDiffCallback(private val previous: List<ChatTextMessageRecyclerSurface.Item>, private val next: List<ChatTextMessageRecyclerSurface.Item>, private val adapter: ChatTextMessageRecyclerSurface.MessageAdapter) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return previous.size
    }

    override fun getNewListSize(): Int {
        return next.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return previous[oldItemPosition].stableId == next[newItemPosition].stableId
    }

    override fun areContentsTheSame(
        oldItemPosition: Int,
        newItemPosition: Int
    ): Boolean {
        val old = previous[oldItemPosition]
        val new = next[newItemPosition]
        return adapter.sameContents(old, new)
    }

    /**
     * DiffUtil asks for a payload only for items that are the same but whose contents differ; a
     * null result means a full rebind of the row.
     */
    override fun getChangePayload(
        oldItemPosition: Int,
        newItemPosition: Int
    ): Any? {
        val old = previous[oldItemPosition]
        val new = next[newItemPosition]
        return adapter.changePayload(old, new)
    }

}
