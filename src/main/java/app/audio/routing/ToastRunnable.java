/*
 * Runnable that shows a short toast with the given message using the BLE manager's context.
 * Toast.show must run on a thread with a Looper, so this runnable needs to be posted to one, such
 * as the main thread.
 */
package app.audio.routing;

import android.widget.Toast;

import com.milalia.eptt.android.service.ESChatBleManager;

public final class ToastRunnable implements Runnable {

    public final ESChatBleManager bleManager;
    public final String message;

    public ToastRunnable(final ESChatBleManager bleManager, final String message) {
        this.bleManager = bleManager;
        this.message = message;
    }

    @Override
    public final void run() {
        final ESChatBleManager bleManager = this.bleManager;
        final String message = this.message;
        Toast.makeText(bleManager.context, message, Toast.LENGTH_SHORT).show();
    }
}
