/*
 * Builds the button sources the service listens to and registers them, then sends their events
 * into the core service manager. The constructor runs in a fixed order. It registers a PTT intent
 * receiver on the local broadcast manager and a PTT key receiver with the system context. It then
 * creates key receivers and admin receivers by reflection from class names stored in app metadata,
 * and ends with an optional Bluetooth button control. Each source passes through
 * registerButtonListeners. That method attaches listeners only for the capabilities the source
 * reports, so presses reach the emergency router, the emergency timer or the two listener classes
 * in this package.
 */
package app.audio.routing;

import android.content.Context;
import android.os.Build;

import app.base.ButtonSource;
import app.base.KeyEventReceiver;
import app.base.KeyReceiverBase;
import app.base.PttIntentReceiver;
import app.base.PttKeyReceiver;
import app.base.ServiceControl;
import app.util.ActivityResolver;

import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.SonimXP5S;
import com.milalia.eptt.jcommon.Debugger;

import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.Set;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Set up subscriptions to various device sources
 */
public class ButtonReceiverManager {

    /**
     * Taken from the manager, and used to register each system receiver created in the
     * constructor.
     */
    public Context context;
    public CoreServiceManager chatManager;

    /**
     * Receives PTT intents through the local broadcast manager, not through system broadcasts.
     */
    public PttIntentReceiver pttReceiver;

    /**
     * Holds the built-in PTT key receiver plus each metadata-listed receiver that passed its
     * manufacturer check.
     */
    public Set<KeyEventReceiver> genericReceivers;

    /**
     * Stays null unless the genericDeviceAdminButtonReceiver metadata set exists. In that case it
     * holds the matching admin receivers, which may be none.
     */
    public Set<KeyReceiverBase> adminReceivers;

    /**
     * Stays null when the genericBluetoothButton metadata value is absent.
     */
    public ServiceControl bluetoothButton;

    public ButtonReceiverManager(CoreServiceManager manager) {
        chatManager = manager;
        context = chatManager.context;

        pttReceiver = new PttIntentReceiver();
        registerButtonListeners(pttReceiver);

        LocalBroadcastManager.getInstance(context).registerReceiver(pttReceiver, pttReceiver.intentFilter);

        genericReceivers = new HashSet<>();

        // Registered with the system context, unlike pttReceiver, so it gets broadcasts from
        // outside the app's local broadcast manager.
        PttKeyReceiver pttReceiverNew = new PttKeyReceiver();
        context.registerReceiver(pttReceiverNew, pttReceiverNew.filter);
        registerButtonListeners(pttReceiverNew);
        genericReceivers.add(pttReceiverNew);

        // are there any generic button manufacturers we need to deal with?
        Set<String> keyClasses = ActivityResolver.getStringSet(context, "genericButtonReceiver");
        // A missing metadata set skips this block. Each name in the set is a metadata key whose
        // value is the class to load, so one failing entry is only logged and the loop goes on.
        if (keyClasses != null) {
            Debugger.i("SBRM", "createGenericButtonReceivers count: " + keyClasses.size());
            for (String keyReceiver : keyClasses) {
                try {
                    Debugger.i("SBRM", "createGenericButtonReceivers: load: " + keyReceiver);
                    String dyn = ActivityResolver.getMetaDataString(context, keyReceiver);
                    if (dyn != null) {
                        // The class needs a public no-argument constructor. Otherwise
                        // getConstructor throws and the entry is logged as a failure.
                        Constructor<?> c = Class.forName(dyn).getConstructor();

                        KeyEventReceiver kr = (KeyEventReceiver) c.newInstance();
                        // A receiver that rejects the current manufacturer is logged and dropped
                        // without being registered.
                        if (kr.isManufacturerMatch()) {
                            context.registerReceiver(kr, kr.getIntentFilter());
                            registerButtonListeners(kr);
                            genericReceivers.add(kr);
                            Debugger.i("SBRM", "createGenericButtonReceivers: add: " + kr);
                        } else {
                            Debugger.i("SBRM", "createGenericButtonReceivers: skip " + Build.MANUFACTURER + " vs " + kr);
                        }
                    }
                } catch (Exception e) {
                    Debugger.e("SBRM", "Fail createGenericButtonReceivers: load: " + keyReceiver, e);
                }
            }
        }

        // are there any generic admin button manufacturers we need to deal with?
        keyClasses = ActivityResolver.getStringSet(context, "genericDeviceAdminButtonReceiver");
        if (keyClasses != null) {
            Debugger.i("SBRM", "createAdminGenericButtonReceivers count: " + keyClasses.size());
            // The set is created only here, so adminReceivers stays null when the metadata set is
            // missing.
            adminReceivers = new HashSet<>(0);
            for (String keyReceiver : keyClasses) {
                try {
                    Debugger.i("SBRM", "createAdminGenericButtonReceivers: load: " + keyReceiver);
                    String dyn = ActivityResolver.getMetaDataString(context, keyReceiver);
                    if (dyn != null) {
                        Constructor<?> c = Class.forName(dyn).getConstructor();
                        KeyReceiverBase kr = (KeyReceiverBase) c.newInstance();
                        if (kr.isManufacturerMatch()) {
                            // Admin receivers get the context before they are registered, which
                            // the plain key receivers do not.
                            kr.setContext(context);
                            context.registerReceiver(kr, kr.getIntentFilter());
                            registerButtonListeners(kr);
                            adminReceivers.add(kr);
                            Debugger.i("SBRM", "createAdminGenericButtonReceivers: add: " + kr);
                        } else {
                            Debugger.i("SBRM", "createAdminGenericButtonReceivers: skip " + Build.MANUFACTURER + " vs " + kr);
                        }
                    }
                } catch (Exception e) {
                    Debugger.e("SBRM", "Fail createAdminGenericButtonReceivers: load: " + keyReceiver, e);
                }
            }
        }

        // load up bluetooth if present
        Debugger.i("SBRM", "attempt to load generic bluetooth button");
        try {
            String dyn = ActivityResolver.getMetaDataString(context, "genericBluetoothButton");
            // With no metadata value nothing is created, and bluetoothButton keeps its null.
            if (dyn != null) {
                Constructor<?> c = Class.forName(dyn).getConstructor();
                // This control is never registered as a broadcast receiver. It only receives the
                // context and the button listeners.
                bluetoothButton = (ServiceControl) c.newInstance();
                bluetoothButton.setContext(context);
                registerButtonListeners(bluetoothButton);
            }
        } catch (Exception e) {
            Debugger.e("SBRM", "Failed to load generic bluetooth button", e);
        }
    }

    /**
     * Attaches one listener for each capability the source reports, so a source that reports none
     * gets no listener. The constructor calls this once per source, and each listener reads
     * chatManager only when an event fires.
     */
    public final void registerButtonListeners(final ButtonSource buttons) {

        if (buttons.hasPttButton()) {
            buttons.registerPttListener(new ButtonSource.PttListener() {
                @Override
                public void onPttUp() {
                    CoreServiceManager chatManager = ButtonReceiverManager.this.chatManager;
                    // The debounce flag is read from the source on every release, not once at
                    // registration.
                    boolean debounceEvents = buttons.debounceEvents();
                    if (PlatformTunablesHelper.tunables() instanceof SonimXP5S) {
                        SonimXP5S.isVerizon();
                    }
                    // A PTT release goes to the emergency router together with the source's
                    // debounce flag.
                    chatManager.emergencyRouter.onKeyReleased(debounceEvents);
                }

                @Override
                public void onPttDown() {
                    // A PTT press updates the device state and passes the same per-event debounce
                    // flag.
                    chatManager.updateDeviceState(buttons.debounceEvents());
                }
            });
        }

        if (buttons.hasEmergencyButton()) {
            buttons.registerEmergencyListener(new ButtonSource.EmergencyListener() {
                @Override
                public void onEmergencyUp() {
                    // Releasing the emergency button cancels the manager's emergency timer, while
                    // pressing it calls emergencyButtonPress.
                    chatManager.cancelEmergencyTimer();
                }

                @Override
                public void onEmergencyDown() {
                    chatManager.emergencyButtonPress();
                }
            });
        }

        if (buttons.hasEmergencyAction()) {
            // The listener keeps this manager so it can reach chatManager later.
            buttons.registerEmergencyActionListener(new EmergencyActionListener(this));
        }

        if (buttons.hasOtherEvents()) {
            // OtherEventListener.handleOtherEvent turns the numeric event codes into actions.
            buttons.registerOtherEventListener(new OtherEventListener(this));
        }
    }

}
