package app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.milalia.eptt.android.model.ESChatChannel
import com.milalia.eptt.android.viewmodel.ChannelListViewModel
import com.milalia.eptt.android.viewmodel.emitChannelMap

/**
 * Turns each channel map into the list the channel screen shows: narrowed by the view model's
 * filter, with the divider and the search results after the last channel (see emitChannelMap).
 */
class ChannelMapSwitchMap(val channelListViewModel: ChannelListViewModel) : (Map<Int, ESChatChannel>) -> LiveData<Map<Int, ESChatChannel>> {
    override fun invoke(map: Map<Int, ESChatChannel>): LiveData<Map<Int, ESChatChannel>> {
        return liveData {
            emitChannelMap(map, this@ChannelMapSwitchMap)
        }
    }
}
