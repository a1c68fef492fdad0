/*
 * Tells DiffUtil how two rooms-tree snapshots differ: rows are the same item when their keys
 * match, and a matched row counts as unchanged only when the whole item is equal.
 */
package ru.ralmeno.app

import androidx.recyclerview.widget.DiffUtil

class RoomsTreeDiffCallback(
    private val previousItems: List<ChatDrawerUiController.RoomsTreeItem>,
    private val nextItems: List<ChatDrawerUiController.RoomsTreeItem>
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = previousItems.size

    override fun getNewListSize(): Int = nextItems.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        previousItems[oldItemPosition].key == nextItems[newItemPosition].key

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        previousItems[oldItemPosition] == nextItems[newItemPosition]
}
