package app.viewmodel

import androidx.arch.core.util.Function
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.milalia.eptt.core.common.GroupList

/**
 * Builds menu entries only for slots whose value is non-null, keyed by slot number; an empty map
 * emits an empty list.
 */
class ActiveChannelsSwitchMap<I, O> : Function<MutableMap<Int, *>, LiveData<List<MenuEntry>?>?> {
    override fun apply(map: MutableMap<Int, *>): LiveData<List<MenuEntry>?>? {
        return liveData {
            val menuEntries = ArrayList<MenuEntry>(map.size)

            // Collect a menu entry for every slot that holds an active channel
            val iterator: MutableIterator<*> = map.entries.iterator()
            while (iterator.hasNext()) {
                val currEntry = iterator.next() as Map.Entry<*, *>
                // A value that is not a GroupList.Entry throws ClassCastException.
                val currGroup = currEntry.value as GroupList.Entry?
                if (currGroup != null) {
                    menuEntries.add(ListEntryMenuEntry(currEntry.key as Int, currEntry.value as GroupList.Entry))
                } // else no active channel
            }

            emit(menuEntries)
        }
    }
}
