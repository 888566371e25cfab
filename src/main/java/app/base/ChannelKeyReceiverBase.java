/*
 * Base for broadcast receivers that act as channel key devices; subclasses supply the IntentFilter
 * to register with.
 */
package app.base;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

public abstract class ChannelKeyReceiverBase extends BroadcastReceiver implements KeyDevice {
    public ChannelKeyListener channelKeyListener = null;

    @Override
    public void registerChannelKeyListener(ChannelKeyListener listener) {
        channelKeyListener = listener;
    }

    public abstract IntentFilter getIntentFilter();
}
