/*
 * Receives RxAndroidBle client state changes, logs each state name, and forwards the state to the
 * manager's scan callbacks when any are registered.
 */
package app.audio.routing;

import com.polidea.rxandroidble2.RxBleClient;
import com.milalia.eptt.android.service.ESChatBleManager;
import com.milalia.eptt.jcommon.Debugger;

import io.reactivex.functions.Consumer;

public final class BleClientStateListener implements Consumer<RxBleClient.State> {
    public final ESChatBleManager bleManager;

    public BleClientStateListener(ESChatBleManager bleManager) {
        this.bleManager = bleManager;
    }

    @Override
    public final void accept(RxBleClient.State state) {
        Debugger.i("ESCBLE", "rxBleClientState " +
                state.name());
        // The callbacks are read from the manager on every event, so setting or clearing them
        // later takes effect at once; when null, the state is only logged.
        BleScanCallbacks bscb = this.bleManager.stateListener;
        if (bscb != null) {
            bscb.onClientStateChanged(state);
        }
    }
}
