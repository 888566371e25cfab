/*
 * Turns hardware key broadcasts into push-to-talk, call-list and speaker handling for supported
 * Kyocera phones. The filter holds a fixed set of actions, and setContext adds an action built
 * from the app's own package. onReceive reads the KeyEvent extra: PTT actions abort the broadcast
 * and map down and up to the PTT listener, the call-list key sends event 0 on its first press, and
 * speaker keys are only logged. When a PTT listener is registered, the device policy manager is
 * asked whether this app and intent are assigned to the PTT key, and the assignment is made when
 * they are not. checkMpm and configureMpm build a ComponentName from the stored context and use
 * FULL_INTENT, so setContext is expected to run before registerPttListener.
 */
package com.milalia.eptt.android.common.kyocera;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import app.base.ButtonSource;
import app.base.KeyReceiverBase;
import app.audio.routing.OtherEventListener;

import app.mdm.MdmPolicyManager;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.Kyocera;
import com.milalia.eptt.android.common.tunable.platforms.KyoceraDuraForcePro2;
import com.milalia.eptt.android.common.tunable.platforms.KyoceraDuraForceXD;
import com.milalia.eptt.android.common.tunable.platforms.KyoceraDuraXVExtreme;
import com.milalia.eptt.jcommon.Debugger;

public class KyoceraDeviceAdminButtonReceiver extends KeyReceiverBase {
    private static final String TAG = "KAR";

    private static final int MIN_VERSION = 12;

    private static final int DURAFORCE_XD_MIN_VERSION = 10;

    private final IntentFilter intentFilter;

    private MdmPolicyManager mpm;

    /**
     * Static, so every instance shares the value set by the latest setContext; it is null until
     * then, and equalsIgnoreCase(null) is false, so the package-based action does not match before
     * that.
     */
    private static String FULL_INTENT;

    private static final String INTENT = ".intent.action.PTT_BUTTON";

    private Context context;

    public KyoceraDeviceAdminButtonReceiver() {
        intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PHONE_DC_KEY");
        intentFilter.addAction("com.kyocera.android.intent.action.PHONE_PTT_KEY");
        intentFilter.addAction("com.kodiak.intent.action.PTT_BUTTON");
        intentFilter.addAction("com.kyocera.android.intent.action.PTT_BUTTON");
        intentFilter.addAction("android.intent.action.PHONE_SPEAKER_KEY");
        intentFilter.addAction("com.kyocera.android.intent.action.PHONE_SPEAKER_KEY");
        intentFilter.addAction("com.novatek.eptt.android.intent.action.PTT_BUTTON");
        intentFilter.addAction("com.kyocera.android.intent.action.PHONE_CALL_LIST_KEY");
        intentFilter.addAction("com.kyocera.intent.action.PTT_BUTTON");
        intentFilter.addAction("com.mcx.intent.action.CRITICAL_COMMUNICATION_CONTROL_KEY");
        Debugger.i(TAG, "priority was " + intentFilter.getPriority());
    }

    @Override
    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String strIntent = intent.getAction();
        final Bundle bundle = intent.getExtras();

        KeyEvent keyEvent = null;
        Debugger.i(TAG, "onReceive: " + context + ", " + intent);

        // Without extras or without a KeyEvent under EXTRA_KEY_EVENT, keyEvent stays null and none
        // of the branches below runs.
        if (bundle != null) {
            final Object parcelable = bundle.get(Intent.EXTRA_KEY_EVENT);
            if (parcelable instanceof KeyEvent) {
                keyEvent = (KeyEvent) bundle.get(Intent.EXTRA_KEY_EVENT);
            }
        }

        if (keyEvent != null && strIntent != null &&
                (strIntent.equalsIgnoreCase(FULL_INTENT) ||
                        strIntent.equalsIgnoreCase("android.intent.action.PHONE_DC_KEY") ||
                        strIntent.equalsIgnoreCase("com.kyocera.android.intent.action.PHONE_PTT_KEY") ||
                        strIntent.equalsIgnoreCase("com.kodiak.intent.action.PTT_BUTTON") ||
                        strIntent.equalsIgnoreCase("com.kyocera.android.intent.action.PTT_BUTTON") ||
                        strIntent.equalsIgnoreCase("com.novatek.eptt.android.intent.action.PTT_BUTTON") ||
                        strIntent.equalsIgnoreCase("com.kyocera.intent.action.PTT_BUTTON") ||
                        strIntent.equalsIgnoreCase("com.mcx.intent.action.CRITICAL_COMMUNICATION_CONTROL_KEY")
                )) {
            // For an ordered broadcast this keeps lower-priority receivers from getting the PTT
            // key; it is done even when no PTT listener is registered.
            abortBroadcast();
            if (pttListener != null) {
                // Actions other than down and up are ignored.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    pttListener.onPttDown();
                } else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    pttListener.onPttUp();
                }
            }
        } else if (keyEvent != null && strIntent != null &&
                (strIntent.equalsIgnoreCase("android.intent.action.PHONE_SPEAKER_KEY") ||
                        strIntent.equalsIgnoreCase("com.kyocera.android.intent.action.PHONE_SPEAKER_KEY"))) {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                Debugger.i(TAG, "onReceive: TODO speaker button down");
            } else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                Debugger.i(TAG, "onReceive: TODO speaker button up");
            }
        } else if (keyEvent != null && strIntent != null && strIntent
                .equalsIgnoreCase("com.kyocera.android.intent.action.PHONE_CALL_LIST_KEY") && keyEvent.getRepeatCount() == 0 && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            // The repeat count of 0 limits this to the first down event, so holding the key does
            // not fire again, and releasing it does nothing.
            Debugger.i(TAG, "onReceive: CALL_LIST");
            ((OtherEventListener) otherEventListener).handleOtherEvent(0);
        }
    }

    @Override
    public boolean hasPttButton() {
        return true;
    }

    @Override
    public boolean hasOtherEvents() {
        return true;
    }

    @Override
    public boolean hasEmergencyAction() {
        return false;
    }

    @Override
    public boolean hasEmergencyButton() {
        return false;
    }

    @Override
    public void registerPttListener(final ButtonSource.PttListener listener) {
        // The PTT listener is registered whatever the check and assignment return.
        if (!checkMpm()) {
            configureMpm();
        }
        super.registerPttListener(listener);
    }

    @Override
    public void registerEmergencyListener(final ButtonSource.EmergencyListener listener) {
    }

    @Override
    public void registerEmergencyActionListener(final ButtonSource.EmergencyActionListener listener) {
    }

    @Override
    public void setContext(final Context context) {
        this.context = context;
        FULL_INTENT = (getPackage(context) + INTENT);
        // A package of "com.novatek.eptt.android" would give an action the constructor already
        // added, so the action is added only when it differs.
        if (!FULL_INTENT.equals("com.novatek.eptt.android.intent.action.PTT_BUTTON")) {
            Debugger.i(TAG, "Add intent filter for " + FULL_INTENT);
            intentFilter.addAction(FULL_INTENT);
        }
    }

    @Override
    public boolean debounceEvents() {
        return true;
    }

    /**
     * Returns true without touching the policy manager when the tunables are not Kyocera's. If the
     * manager cannot be created, mpm stays null and the result is false, which leads to
     * configureMpm, which then does nothing.
     */
    private boolean checkMpm() {
        boolean result = false;
        final PlatformTunables tunables = PlatformTunablesHelper.tunables();
        if (!(tunables instanceof Kyocera)) {
            Debugger.w(TAG, "checkMpm: result: " + true);
            return true;
        }
        initMpm();
        final ComponentName componentName = new ComponentName(context, KyoceraDeviceAdminButtonReceiver.class);
        if (mpm != null) {
            int version = 0;
            int property = 0;
            try {
                version = mpm.getVersion2();
                // Set only after getVersion2 returns, so when that call throws both version and
                // property stay 0.
                property = 12;
            } catch (NoSuchMethodError | NoClassDefFoundError nsm) {
                Debugger.e(TAG, "checkMpm: No mpm: " + nsm + ", " + mpm);
            }
            final boolean xd = tunables instanceof KyoceraDuraForceXD;
            // The XD qualifies from firmware version 10, other models from 12; the version read
            // above is reused here.
            if (version >= MIN_VERSION && property >= MIN_VERSION || xd && version >= DURAFORCE_XD_MIN_VERSION) {
                try {
                    final String assignedPttIntent = mpm.getAssignedPttIntentName2(componentName);
                    final String assignedPttPackage = mpm.getAssignedPttPackageName2(componentName);
                    final String currentPackage = getPackage(context);
                    Debugger.w(TAG, "checkMpm: " + assignedPttIntent + ", " + assignedPttPackage + ", " + FULL_INTENT);
                    // True only when both the assigned package and the assigned intent match this
                    // app's package and FULL_INTENT; any mismatch leads to a new assignment.
                    result = currentPackage != null && currentPackage.equals(assignedPttPackage) && FULL_INTENT != null && FULL_INTENT.equals(assignedPttIntent);
                } catch (IllegalArgumentException | SecurityException iae) {
                    Debugger.e(TAG, "Fail checkMpm: " + iae + ", " + mpm + ", " + componentName);
                } catch (NoSuchMethodError | NoClassDefFoundError nsm) {
                    Debugger.w(TAG, "Skip checkMpm: " + nsm + ", " + mpm + ", " + componentName);
                    // Without these methods there is nothing to check, so the assignment is taken
                    // as already in place.
                    result = true;
                }
            }
            // Since property becomes 12 whenever the version was read, this holds for a non-XD
            // phone only when getVersion2 threw. A non-XD phone reporting version 11 fails both
            // tests and returns false, as does an XD reporting version 9.
            if (!xd && version < MIN_VERSION && property < MIN_VERSION) {
                Debugger.w(TAG, "Skip checkMpm: " + mpm + ", " + componentName);
                result = true;
            } else if (xd && version < DURAFORCE_XD_MIN_VERSION) {
                // older DuraForce XD firmware: the result stays as it is
            }
        }
        Debugger.w(TAG, "checkMpm: result: " + result);
        return result;
    }

    /**
     * Any exception from the policy manager is only logged; on success the stored assignment is
     * read back for the log.
     */
    private void configureMpm() {
        initMpm();
        if (mpm != null) {
            final ComponentName componentName = new ComponentName(context, KyoceraDeviceAdminButtonReceiver.class);
            try {
                mpm.setAssignedPttApp(componentName, getPackage(context), FULL_INTENT);
                Debugger.w(TAG, "configureMpm: " +
                        "set: " + mpm.getAssignedPttIntentName2(componentName) + ", " + mpm.getAssignedPttPackageName2(componentName));
            } catch (Exception e) {
                Debugger.w(TAG, "Fail configureMpm: setAssignePttApp: " + e + ", " + componentName + ", " + FULL_INTENT);
            }
        }
    }

    private String getPackage(final Context context) {
        // A null context gives a null package, and checkMpm then reports no match.
        return context != null ? context.getPackageName() : null;
    }

    /**
     * The manager is created once; if its constructor throws, mpm stays null and the next call
     * tries again, while a failure in getVersion2 alone leaves it set.
     */
    private void initMpm() {
        if (mpm == null) {
            try {
                mpm = new MdmPolicyManager();
                int version = mpm.getVersion2();
                Debugger.w(TAG, "initMpm: " + version + ", " + MIN_VERSION);
            } catch (NoClassDefFoundError ncd) {
                Debugger.e(TAG, "Fail initMpm: NoClassDefFoundError: " + ncd);
            } catch (NoSuchMethodError nsm) {
                Debugger.e(TAG, "Fail initMpm: NoSuchMethodError: " + nsm);
            } catch (Exception e) {
                Debugger.e(TAG, "Fail initMpm: " + e);
            }
        }
    }

    @Override
    public boolean isManufacturerMatch() {
        final PlatformTunables tunables = PlatformTunablesHelper.tunables();
        // Exclude DuraForce Pro 2 and DuraXV Extreme.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && tunables instanceof Kyocera && !(tunables instanceof KyoceraDuraForcePro2) && !(tunables instanceof KyoceraDuraXVExtreme);
    }
}
