/*
 * Handles the GATT services discovered on a BLE connection. It takes the first service whose UUID
 * is a known button, records which of that service's characteristics the button lists, and
 * attaches the manager's PTT, emergency and channel-key listeners according to the button's
 * capabilities. It then drops the manager's previous notification subscription and subscribes to
 * notifications on each recorded characteristic, passing the received bytes to the button.
 */
package app.audio.routing;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import app.base.BleButton;

import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.milalia.eptt.android.service.ESChatBleManager;
import com.milalia.eptt.jcommon.Debugger;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.Iterator;
import java.util.Objects;
import java.util.UUID;

public final class BleButtonRegistrar implements Consumer<RxBleDeviceServices> {
    public final ESChatBleManager bleManager;
    public final RxBleConnection connection;

    public BleButtonRegistrar(ESChatBleManager bleManager, RxBleConnection connection) {
        this.bleManager = bleManager;
        this.connection = connection;
    }

    @Override
    public void accept(RxBleDeviceServices rxBleDeviceServices) {
        ESChatBleManager eSChatBleManager = this.bleManager;
        RxBleConnection rxBleConnection = this.connection;
        // Fails fast on a null manager before any service is inspected.
        Objects.requireNonNull(eSChatBleManager);
        BleButton bleButton = null;
        if (rxBleDeviceServices != null) {
            Iterator<BluetoothGattService> it = rxBleDeviceServices.getBluetoothGattServices().iterator();
            BluetoothGattService service = null;
            // Services are scanned in discovery order, and the first one whose UUID is a key in
            // buttonsByUuid is used. A null service set, or no match, ends with a warning and
            // nothing registered.
            while (true) {
                if (it.hasNext()) {
                    BluetoothGattService next = it.next();
                    Debugger.s("ESCBLE", "Discovered service " + next.getUuid());
                    if (eSChatBleManager.buttonsByUuid.containsKey(next.getUuid())) {
                        service = next;
                        break;
                    }
                } else {
                    break;
                }
            }
            if (service == null) {
                Debugger.i("ESCBLE", "getBleButton null");
            } else {
                bleButton = eSChatBleManager.buttonsByUuid.get(service.getUuid());
                if (bleButton != null) {
                    // remember the characteristics of this service that the button knows
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        if (bleButton.getDeviceIds().contains(characteristic.getUuid())) {
                            bleButton.connectedDevices.add(characteristic.getUuid());
                        }
                    }
                }
                Debugger.i("ESCBLE", "getBleButton " + bleButton);
            }
        }
        if (bleButton == null) {
            Debugger.w("ESCBLE", "registerButtonListener bleButton=null");
            return;
        }
        Debugger.i("ESCBLE", "registerButtonListeners " + bleButton.getDeviceName());
        if (bleButton.hasPttButton()) {
            bleButton.pttListener = eSChatBleManager.bleConfig;
        }
        if (bleButton.hasEmergencyButton()) {
            bleButton.emergencyListener = eSChatBleManager.bleEventConfig;
        }
        if (bleButton.isBleButton()) {
            bleButton.channelKeyListener = eSChatBleManager.bleButtonRegistry;
        }
        Debugger.i("ESCBLE", "registerButtonListeners " + bleButton);
        if (bleButton.getDeviceIds() != null) {
            // The old subscription is disposed before new ones are made, so a repeated discovery
            // does not keep the previous stream feeding data.
            Disposable subscription = eSChatBleManager.pttNotificationSubscription;
            if (subscription != null) {
                subscription.dispose();
                eSChatBleManager.pttNotificationSubscription = null;
            }
            Debugger.i("ESCBLE", "registerButtonListeners discovered=" + bleButton.connectedDevices.size());
            for (UUID uuid : bleButton.connectedDevices) {
                Debugger.i("ESCBLE", "register notification for " + uuid);
                // bleButton is reassigned above, so the lambda needs this effectively final copy.
                BleButton button = bleButton;
                // Each notification observable goes through BleDeviceConsumer, is flattened by
                // ObservableCast, and each emission is passed to the button as a byte array.
                // Errors go to EventNotificationErrorHandler. The field keeps the subscription
                // from the last loop pass.
                eSChatBleManager.pttNotificationSubscription = rxBleConnection.setupNotification(uuid).doOnNext(new BleDeviceConsumer(eSChatBleManager)).flatMap(ObservableCast.INSTANCE).subscribe(data -> button.onData((byte[]) data), new EventNotificationErrorHandler(eSChatBleManager));
            }
            return;
        }
        Debugger.i("ESCBLE", "button notification setup failed because no valid characteristic was found to register with.");
    }
}
