/*
 * Switches network handling between satellite and terrestrial modes, keeping the satellite flag in
 * the manager's callEndPending field. On a real change it retunes the call manager's presence
 * refresh and retry timeouts, sets whether network changes are ignored, sets the network type, and
 * queues a core update task. With satellite on it uses fixed timings and network type 99/99. With
 * it off, the timings go to 0 and the type comes from Android's active network.
 */
package app.audio.routing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.callmanager.CallManager;
import b.a.a.a.thales.ResultSink;
import app.ptt.util.LogUtil;

import com.milalia.eptt.jcommon.Debugger;

public final class SatelliteModeController implements ResultSink {

    private static final String TAG = "SNM";

    public final NetworkStateManager manager;

    public SatelliteModeController(final NetworkStateManager manager) {
        this.manager = manager;
    }

    public final void setSatelliteMode(final boolean satelliteMode) {
        final boolean changed = satelliteMode != manager.callEndPending;
        // networkReady is cleared on every call, even when the mode does not change.
        manager.networkReady = false;

        if (changed) {
            Debugger.w(TAG, LogUtil.builder("On Satellite with MissionLINK? ").append(satelliteMode ? "Yes" : "No").toString());

            Debugger.i(TAG, "setSatelliteMode: " + satelliteMode);
            manager.callEndPending = satelliteMode;
            if (satelliteMode) {
                ((CallManager) manager.networkController.core).setPresenceRefresh(5000);
                ((CallManager) manager.networkController.core).setRetryTimeouts(15000);
                manager.ignoreNetworkChanges = true;
                manager.setNetworkType(99, 99);
            } else {
                ((CallManager) manager.networkController.core).setPresenceRefresh(0);
                ((CallManager) manager.networkController.core).setRetryTimeouts(0);
                manager.ignoreNetworkChanges = false;
                final ConnectivityManager connMgr = (ConnectivityManager) manager.context.getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo activeNetwork = connMgr != null ? connMgr.getActiveNetworkInfo() : null;
                // With no ConnectivityManager or no active network, setNetworkType is not called
                // and the previous type stays.
                if (activeNetwork != null) {
                    final int type = activeNetwork.getType();
                    final int subtype = activeNetwork.getSubtype();
                    manager.setNetworkType(type, subtype);
                }
            }
            final CallManager core = (CallManager) manager.networkController.core;
            // The update is queued on the core's event queue, not run here, so it runs in queue
            // order after earlier events.
            core.eventQueue.enqueue(core.new UpdateTask(null));
        } else {
            // When the mode is unchanged it only logs; timings, the ignore flag and the network
            // type stay as they are.
            LogUtil.logAppendedString(LogUtil.builder("On Satellite with MissionLINK? "), satelliteMode ? "Yes" : "No", TAG);
        }
    }
}
