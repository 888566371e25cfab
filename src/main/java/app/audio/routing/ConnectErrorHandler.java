/*
 * Passes a failed BLE connection attempt to the manager's error reporting, tagged with the Connect
 * error type.
 */
package app.audio.routing;

import com.milalia.eptt.android.service.ESChatBleManager;
import com.milalia.eptt.android.service.ESChatBleManagerError;

public final class ConnectErrorHandler implements io.reactivex.functions.Consumer {
   public final ESChatBleManager bleManager;

   public ConnectErrorHandler(ESChatBleManager bleManager) {
      this.bleManager = bleManager;
   }

   @Override
   public final void accept(Object throwable) {
      // Rx delivers the error as Object, so it is cast back to Throwable.
      bleManager.reportError((Throwable) throwable, ESChatBleManagerError.Type.Connect);
   }
}
