/*
 * Callback contract for receiving errors raised by the BLE manager.
 */
package app.audio.routing;

import com.milalia.eptt.android.service.ESChatBleManagerError;

public interface BleErrorListener {
    void onBleError(ESChatBleManagerError error);
}
