/*
 * Lets DiffUtil work out adapter updates between two item lists, using plain equality for both
 * identity and content checks.
 */
package app.chat.adapter

import androidx.recyclerview.widget.DiffUtil

/**
 * Compares an adapter's old and new item lists; items are the same, and unchanged, when they are
 * equal.
 */
class AttachmentDiffCallback<T>(
    private val oldItems: List<T>,
    private val newItems: List<T>,
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldItems.size

    override fun getNewListSize(): Int = newItems.size

    /**
     * Identity also uses equals, so an edited item counts as a removal plus an insertion rather
     * than a change.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldItems[oldItemPosition] == newItems[newItemPosition]

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldItems[oldItemPosition] == newItems[newItemPosition]
}
