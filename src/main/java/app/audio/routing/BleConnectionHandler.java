/*
 * Handles a newly established BLE connection from RxAndroidBle. It records the device as the
 * manager's bonded device and, when preferences exist, saves its MAC address under "bleButton". It
 * then starts service discovery and stores that subscription on the manager: discovered services
 * go to BleButtonRegistrar and failures go to BleConnectErrorHandler.
 */
package app.audio.routing;

import android.content.SharedPreferences;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.milalia.eptt.android.service.ESChatBleManager;
import com.milalia.eptt.jcommon.Debugger;

public final class BleConnectionHandler implements io.reactivex.functions.Consumer {
   public final ESChatBleManager bleManager;
   public final RxBleDevice device;

   public BleConnectionHandler(ESChatBleManager bleManager, RxBleDevice device) {
      this.bleManager = bleManager;
      this.device = device;
   }

   @Override
   public final void accept(Object o) {
      ESChatBleManager bm = bleManager;
      RxBleDevice bleDevice = device;
      // Rx hands the connection over as Object, so it is cast back to RxBleConnection here.
      RxBleConnection it = (RxBleConnection) o;

      Debugger.i("ESCBLE", "connection established with " + bleDevice.getName() + " " + bleDevice.getConnectionState().name()); //NON-NLS
      // This is set before discovery is subscribed, so the device is already recorded when the
      // registrar or error handler runs.
      bm.bondedDevice = bleDevice;

      String mac = bleDevice.getMacAddress();
      SharedPreferences sp = bm.getSharedPrefs();

      // With no preferences store, the address is not saved, but discovery still starts.
      if (sp != null) {
         //TODO seperate implementation here?
         Debugger.i("ESCBLE", "setAddressAsPreferred "); //NON-NLS
         Debugger.s("ESCBLE", "setAddressAsPreferred " + mac);
         //TODO: key constant
         sp.edit().putString("bleButton", mac).commit(); //NON-NLS
      }

      bm.discoverySubscription = it.discoverServices().subscribe(
              new BleButtonRegistrar(bm, it),
              new BleConnectErrorHandler(bm)
      );
   }
}
