// Stand-in for com.glocom.AndroidSDK.CSRControl, the Thales/Glocom SureLink SDK's control of the
// device's CSR Bluetooth voice chip (vendor library, no package anywhere). The app calls it only
// when the platform is ThalesLink: cvc_on()/offHook() when call audio starts
// (service/ESChatCallManager), cvc_off()/onHook() in app/audio/callroute/CleanupTask.
// On a device without the CSR chip (anything but a SureLink, and Robolectric) there is nothing to
// drive: the calls only keep and log the requested state (CVC noise suppression on/off, hook
// state).
package com.glocom.AndroidSDK;

import android.util.Log;

public final class CSRControl {

    private static final String TAG = "CSRControl";

    private static boolean cvcOn;
    private static boolean offHook;

    private CSRControl() {
    }

    /** Turns the chip's CVC (noise suppression) on. */
    public static synchronized void cvc_on() {
        cvcOn = true;
        log();
    }

    /** Turns the chip's CVC (noise suppression) off. */
    public static synchronized void cvc_off() {
        cvcOn = false;
        log();
    }

    /** Takes the voice path off hook (call audio active). */
    public static synchronized void offHook() {
        offHook = true;
        log();
    }

    /** Puts the voice path on hook (call audio ended). */
    public static synchronized void onHook() {
        offHook = false;
        log();
    }

    private static void log() {
        Log.i(TAG, "no CSR chip on this device; requested cvc=" + (cvcOn ? "on" : "off")
                + ", hook=" + (offHook ? "off" : "on"));
    }
}
