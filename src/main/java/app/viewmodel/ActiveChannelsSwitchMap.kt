package app.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.milalia.eptt.android.model.ESChatChannel
import com.milalia.eptt.android.viewmodel.emitActiveChannels

/**
 * Turns each channel map into the channels the call widget lists: those with a call, the TX
 * channel and a dwelling channel (see emitActiveChannels).
 */
class ActiveChannelsSwitchMap : (Map<Int, ESChatChannel>) -> LiveData<Map<Int, ESChatChannel>> {
    override fun invoke(map: Map<Int, ESChatChannel>): LiveData<Map<Int, ESChatChannel>> {
        return liveData {
            emitActiveChannels(map)
        }
    }
}
