/*
 * RxJava error consumer that passes every Throwable from a BLE scan stream to the BLE manager's
 * error reporting. It tags each one as a scan error.
 */
package app.audio.routing;

import com.milalia.eptt.android.service.ESChatBleManager;
import com.milalia.eptt.android.service.ESChatBleManagerError;

public final class ScanErrorHandler implements io.reactivex.functions.Consumer {

    public final ESChatBleManager bleManager;

    @Override
    public final void accept(final Object object) {
        final ESChatBleManager bleManager = this.bleManager;
        // The cast throws ClassCastException if anything other than a Throwable is passed.
        final Throwable throwable = (Throwable) object;
        bleManager.reportError(throwable, ESChatBleManagerError.Type.Scan);
    }

    public ScanErrorHandler(final ESChatBleManager bleManager) {
        this.bleManager = bleManager;
    }
}
