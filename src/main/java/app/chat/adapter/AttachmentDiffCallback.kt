package app.chat.adapter

import androidx.recyclerview.widget.DiffUtil
import app.audio.path.AudioDeviceItem

/**
 * Compares two audio path lists for the list adapter: an item is the same path when its key (name
 * and types) matches, and it looks the same when its availability and use also match.
 */
class AttachmentDiffCallback(
    private val oldList: List<AudioDeviceItem>,
    private val newList: List<AudioDeviceItem>,
) : DiffUtil.Callback() {
    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldList[oldItemPosition].key == newList[newItemPosition].key

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldList[oldItemPosition].audioDevice
        val new = newList[newItemPosition].audioDevice
        return areItemsTheSame(oldItemPosition, newItemPosition) && old.available == new.available && old.inUse == new.inUse
    }
}
