/*
 * RxJava error consumer that passes every Throwable from a BLE event-notification stream to the
 * BLE manager's error reporting. It tags each one as an event-notification error.
 */
package app.audio.routing;

import com.milalia.eptt.android.service.ESChatBleManager;
import com.milalia.eptt.android.service.ESChatBleManagerError;

public final class EventNotificationErrorHandler implements io.reactivex.functions.Consumer {

    public final ESChatBleManager bleManager;

    @Override
    public final void accept(final Object object) {
        final ESChatBleManager bleManager = this.bleManager;
        // The cast throws ClassCastException if anything other than a Throwable is passed.
        final Throwable throwable = (Throwable) object;
        bleManager.reportError(throwable, ESChatBleManagerError.Type.EventNotifications);
    }

    public EventNotificationErrorHandler(final ESChatBleManager bleManager) {
        this.bleManager = bleManager;
    }
}
