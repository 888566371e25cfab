/*
 * Turns BLE manager errors into toasts on the activity. onBleError does no work on the caller's
 * thread: it posts a Runnable to the activity's root view, and that Runnable builds the message
 * and shows it. The text is chosen by the error type's ordinal. Four of the types format the
 * device name into the message.
 */
package app.ui.observers;

import app.audio.routing.BleErrorListener;

import com.bluebirdcorp.eptt.android.R;
import com.polidea.rxandroidble2.RxBleDevice;
import com.milalia.eptt.android.PttActivity;
import com.milalia.eptt.android.service.ESChatBleManagerError;
import com.milalia.eptt.android.util.ext.FragmentActivityExtKt;

import kotlin.jvm.internal.Intrinsics;

public final class BleErrorCallback implements BleErrorListener {
    public final PttActivity activity;

    public BleErrorCallback(PttActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBleError(final ESChatBleManagerError error) {
        Intrinsics.checkNotNullParameter(error, "it");
        // View.post queues the Runnable on the UI thread, so the string lookups and the toast run
        // there. The error is captured as a final local.
        this.activity.getBinding().getRoot().post(new Runnable() {
            @Override
            public final void run() {
                Intrinsics.checkNotNullExpressionValue(error, "it");
                String deviceName;
                // deviceName is "" when the error has no device. Otherwise it is the device's
                // reported name, which may itself be null.
                if (error.device != null) {
                    RxBleDevice device = error.device;
                    if (device != null) {
                        deviceName = device.getName();
                    } else {
                        deviceName = null;
                    }
                } else {
                    deviceName = "";
                }
                ESChatBleManagerError.Type type = error.type;
                String message;
                if (type != null) {
                    // Message per error type, in declaration order of the enum
                    switch (type.ordinal()) {
                        // Ordinals 2 to 5 format deviceName into their strings. Ordinals 0, 1 and
                        // 6 ignore it, and any higher ordinal gets the unknown text. Reordering
                        // the enum's constants changes which message each type gets.
                        case 0:
                            message = BleErrorCallback.this.activity.getString(R.string.ble_error_client_state);
                            break;
                        case 1:
                            message = BleErrorCallback.this.activity.getString(R.string.ble_error_scan);
                            break;
                        case 2:
                            message = BleErrorCallback.this.activity.getString(R.string.ble_error_connect, deviceName);
                            break;
                        case 3:
                            message = BleErrorCallback.this.activity.getString(R.string.ble_error_connect_state, deviceName);
                            break;
                        case 4:
                            message = BleErrorCallback.this.activity.getString(R.string.ble_error_disconnect, deviceName);
                            break;
                        case 5:
                            message = BleErrorCallback.this.activity.getString(R.string.ble_error_notifications, deviceName);
                            break;
                        case 6:
                            message = BleErrorCallback.this.activity.getString(R.string.ble_error_bonding);
                            break;
                        default:
                            message = BleErrorCallback.this.activity.getString(R.string.unknown);
                            break;
                    }
                } else {
                    // A null type also gets the unknown text rather than throwing.
                    message = BleErrorCallback.this.activity.getString(R.string.unknown);
                }
                Intrinsics.checkNotNullExpressionValue(message, "when(it.type) {\n        \u2026wn)\n                    }");
                // The same toast call serves every type, with a duration argument of 1.
                FragmentActivityExtKt.showToast(BleErrorCallback.this.activity, message, 1);
            }
        });
    }
}
