/*
 * Service listener that applies push-to-talk policy to the channel list. When a group list arrives
 * it syncs the channels, restores the saved transmit channel from shared preferences and logs the
 * outcome. On a PTT confirm it starts a channel call only if a call can start, the facade is ready
 * and background start is not blocked; on release it allows a retry only while the facade is not
 * ready.
 */
package app.ptt.observers;

import android.content.Context;

import app.call.ConnectionFacade;
import app.call2.OriginateChannelCall;
import app.audio.routing.ServiceListener;

import com.milalia.eptt.android.domain.channels.ChannelListUseCase;
import com.milalia.eptt.android.model.ESChatChannel;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class PttCallPolicy extends ServiceListener {

    public final ConnectionFacade common;
    public final ChannelListUseCase channels;
    public final OriginateChannelCall originateCallChannels;

    public PttCallPolicy(ConnectionFacade common, ChannelListUseCase channels, OriginateChannelCall originateCallChannels) {
        Intrinsics.checkNotNullParameter(common, "common");
        Intrinsics.checkNotNullParameter(channels, "channels");
        Intrinsics.checkNotNullParameter(originateCallChannels, "originateCallChannels");

        this.common = common;
        this.channels = channels;
        this.originateCallChannels = originateCallChannels;
    }

    @Override
    public void onList(List list) {
        Intrinsics.checkNotNullParameter(list, "list");

        Debugger.i("CMBPP", "new list");

        // Any list that is not a GroupList is ignored, so nothing below runs for other list types.
        GroupList groupList = list instanceof GroupList ? (GroupList) list : null;
        if (groupList == null) {
            return;
        }

        Debugger.i("CHLUC", "sync");
        // Groups are updated before the saved id is looked up, so channelsById already holds the
        // new list's channels.
        channels.updateGroups(groupList);

        // Restore the last selected transmit channel from the preferences
        Context context = channels.context;
        // Reads key TxChannel from the preferences file named after the package, in mode 0
        // (private); -1 when unset, which finds no channel unless the map has that key.
        int txChannelId = context.getSharedPreferences(context.getPackageName(), 0).getInt("TxChannel", -1);
        ESChatChannel channel = channels.channelsById.get(txChannelId);
        if (channel != null) {
            Debugger.i("CHLUC", "setTxToLastSelectedGroup");
            channels.selectTx(channel, ChannelListUseCase.TxSelectionType.APP,
                    "set tx to last selected group " + txChannelId);
        }

        StringBuilder sb = new StringBuilder().append("setTxToLastSelectedGroup ").append("id=").append(txChannelId)
                .append(',');
        ArrayList<String> channelNames = new ArrayList<>();
        // The log lists every channel name in the map and then the transmit channel after any
        // selection, or null when none is set.
        for (Map.Entry<?, ESChatChannel> entry : channels.channelsById.entrySet()) {
            channelNames.add(entry.getValue().getName());
        }
        sb.append(channelNames).append(',').append("txChannel=");
        ESChatChannel txChannel = channels.getTxChannel();
        Debugger.s("CHLUC", sb.append(txChannel != null ? txChannel.getName() : null).toString());
    }

    @Override
    public boolean onConfirm(boolean floorRequested) {
        // startCall() runs only when shouldStartCall() is true; otherwise the press is reported as
        // not handled.
        boolean shouldStart = shouldStartCall();
        boolean result = shouldStart ? originateCallChannels.startCall() : false;

        StringBuilder sb = new StringBuilder();
        sb.append("pttButtonPress");
        sb.append(" floorRequested=");
        sb.append(floorRequested);
        sb.append(" result=");
        sb.append(result);
        sb.append(' ');

        sb.append("shouldStartCall=");
        // shouldStartCall() and canStartCall2() are called again for the log, so the logged values
        // are read afresh and may differ from those that produced result.
        sb.append(shouldStartCall());
        sb.append(',');

        sb.append("canStartCall=");
        sb.append(originateCallChannels.canStartCall2());
        sb.append(',');

        sb.append("background=");
        sb.append(common.ready).append(',').append("allowedBg=");
        sb.append(common.ready && !common.isBlockPttStartInBackground()).append(',').append("pttBlockBg=");
        sb.append(common.isBlockPttStartInBackground());
        String message = sb.toString();
        Debugger.i("CMBPP", message);

        return result;
    }

    @Override
    public boolean canRetry() {
        Debugger.i("CMBPP", "pttButtonRelease bg=" + common.ready);
        // Returns true exactly when the facade's ready flag is false.
        return !common.ready;
    }

    /**
     * All three must hold: a call can start, ready is true, and background PTT start is not
     * blocked; e.g. ready true but blocked gives false.
     */
    public final boolean shouldStartCall() {
        boolean canStartCall = originateCallChannels.canStartCall2();
        return ((canStartCall && common.ready) && !common.isBlockPttStartInBackground());
    }
}
