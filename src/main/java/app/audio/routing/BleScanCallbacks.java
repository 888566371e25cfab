/*
 * Callback contract for BLE scanning that reports found devices, raw scan results, BLE client
 * state changes and changes to the manager's scan state.
 */
package app.audio.routing;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.milalia.eptt.android.service.ESChatBleManager;

public interface BleScanCallbacks {
    void onDeviceFound(RxBleDevice device);

    void onScanResult(ScanResult result);

    void onClientStateChanged(RxBleClient.State state);

    void onScanStateChanged(ESChatBleManager.ScanState state);
}
