/*
 * Passes a player's new output device to the CallAudioManager that owns the player. The manager's
 * volume controller learns the device first, then Bluetooth SCO is set up again, and last the
 * route listener, if one is set, marks the device as in use for recent calls.
 */
package app.audio.callroute;

import android.media.AudioDeviceInfo;
import android.media.AudioRouting;

import app.audio.routing.RecentCallsCallback;

import com.milalia.eptt.android.common.AudioDevice;
import com.milalia.eptt.jcommon.Debugger;

public final class AudioRoutingListener implements AudioRouting.OnRoutingChangedListener {
    public final AudioPlayer.PlayerRouteHolder owner;

    @Override
    public final void onRoutingChanged(AudioRouting audioRouting) {
        AudioPlayer.PlayerRouteHolder playerRouteHolder = this.owner;
        AudioDeviceInfo routedDevice = audioRouting.getRoutedDevice();
        // A null routed device is ignored, so nothing is updated until a real device is reported.
        if (routedDevice != null) {
            Debugger.i(playerRouteHolder.player.name, new StringBuilder("Audio Route Changed: ").append(routedDevice.getProductName()).append("(").append(AudioDevice.typeStr(routedDevice.getType())).append(")").toString());
            // The player's listener must be a CallAudioManager, and that manager's route listener
            // a RecentCallsCallback, or these casts fail.
            CallAudioManager callAudioManager = (CallAudioManager) playerRouteHolder.player.listener;
            int type = routedDevice.getType();
            Debugger.i("Audio", new StringBuilder("audioRouteChanged: ").append(routedDevice.getProductName()).append("(").append(AudioDevice.typeStr(type)).append(")").toString());
            callAudioManager.callVolume.onRouteChanged(routedDevice);
            callAudioManager.setupBluetoothSco();
            CallAudioManager.RouteListener listener = callAudioManager.listener;
            if (listener != null) {
                ((RecentCallsCallback) listener).recentCalls.updateInUse(routedDevice);
            }
        }
    }

    public AudioRoutingListener(AudioPlayer.PlayerRouteHolder playerRouteHolder) {
        this.owner = playerRouteHolder;
    }
}
