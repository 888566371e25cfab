/*
 * Handles each BLE scan result from an RxJava stream. It records and logs newly seen MAC
 * addresses, connects when the address equals the preferred button address, and forwards the
 * result to the manager's state listener if one is set.
 */
package app.audio.routing;

import com.polidea.rxandroidble2.scan.ScanResult;
import com.milalia.eptt.android.service.ESChatBleManager;
import com.milalia.eptt.jcommon.Debugger;

import io.reactivex.functions.Consumer;

public final class ScanResultConsumer implements Consumer
{
    public final ESChatBleManager manager;

    public ScanResultConsumer(ESChatBleManager manager)
    {
        this.manager = manager;
    }

    @Override
    public final void accept(Object object)
    {
        ESChatBleManager bleManager = this.manager;
        ScanResult result = (ScanResult) object;
        // A result without a device is dropped entirely, including the listener notification.
        if (result.getBleDevice() != null)
        {
            // Devices are tracked by MAC address, so a device is logged only once per
            // discoveredAddresses contents.
            if (!bleManager.discoveredAddresses.contains(result.getBleDevice().getMacAddress()))
            {
                Debugger.i("ESCBLE", "scan result: " + result.getBleDevice().getName());
                bleManager.discoveredAddresses.add(result.getBleDevice().getMacAddress());
            }
            // connect is called for every matching result, not only the first one.
            if (result.getBleDevice().getMacAddress().equals(bleManager.getPreferredButton()))
            {
                Debugger.i("ESCBLE", "scan result matches preferred");
                bleManager.connect(result.getBleDevice());
            }
            // Read once into a local, so the null check and the call use the same reference; the
            // listener is told of every result, repeats included.
            BleScanCallbacks observer = bleManager.stateListener;
            if (observer != null)
            {
                observer.onScanResult(result);
            }
        }
    }
}
