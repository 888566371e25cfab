package app.viewmodel

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.milalia.eptt.android.viewmodel.ChannelListViewModel
import com.milalia.eptt.core.common.GroupList

/**
 * Changes the map it is given in place: it swaps in fresh entries and removes missing ones before
 * emitting that same map.
 */
class ChannelMapSwitchMap<I, O>(val channelListViewModel: ChannelListViewModel) : Function<MutableMap<Int, *>, LiveData<MutableMap<Int, GroupList.Entry>?>?> {
    override fun apply(map: MutableMap<Int, *>): LiveData<MutableMap<Int, GroupList.Entry>?>? {
        return liveData {
            // Iterate over the map and lookup any active channels from the channelListViewModel
            val iterator: MutableIterator<*> = map.entries.iterator()
            while (iterator.hasNext()) {
                // Treats each key as a channel id for getItem, and the value is replaced by the
                // looked-up entry.
                val currEntry = iterator.next() as MutableMap.MutableEntry<Int, Any?>

                val activeChannel = channelListViewModel.getItem(currEntry.key)
                if (activeChannel != null) {
                    currEntry.setValue(activeChannel)
                } else {
                    // Remove from the map if the channel has been deleted
                    iterator.remove()
                }
            }

            // Emits the same map instance, so observers share the changed map.
            emit(map as MutableMap<Int, GroupList.Entry>?)
        }
    }
}
