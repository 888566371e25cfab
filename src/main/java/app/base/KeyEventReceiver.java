/*
 * Base broadcast receiver for hardware button intents, holding one listener each for PTT,
 * emergency, emergency action and other events. Each register call replaces the previous listener.
 * Subclasses supply the intent filter and manufacturer check and dispatch received intents to
 * these fields. Two static helpers render an intent and its extras as text for logging.
 */
package app.base;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.Arrays;

public abstract class KeyEventReceiver extends BroadcastReceiver implements ButtonSource {
    public PttListener pttListener = null;
    public EmergencyListener emergencyListener = null;
    public EmergencyActionListener emergencyActionListener = null;
    public OtherEventListener otherEventListener = null;

    public abstract IntentFilter getIntentFilter();

    @Override
    public void registerEmergencyListener(EmergencyListener listener) {
        emergencyListener = listener;
    }

    @Override
    public void registerOtherEventListener(OtherEventListener listener) {
        otherEventListener = listener;
    }

    @Override
    public void registerEmergencyActionListener(EmergencyActionListener listener) {
        emergencyActionListener = listener;
    }

    public abstract boolean isManufacturerMatch();

    @Override
    public void registerPttListener(PttListener listener) {
        pttListener = listener;
    }

    /**
     * Builds "Bundle[k=v, ...]" in the bundle's key order, separating entries with a comma and a
     * space. A null bundle gives Bundle[null] and an empty one gives Bundle[].
     */
    public static String bundleToString(Bundle bundle) {
        StringBuilder out = new StringBuilder("Bundle[");

        if (bundle == null) {
            out.append("null");
        } else {
            boolean first = true;
            for (final String key : bundle.keySet()) {
                if (!first) {
                    out.append(", ");
                }

                out.append(key).append('=');

                Object value = bundle.get(key);

                // Arrays go through Arrays.toString so their elements print instead of an identity
                // hash. For example, a key ids holding int[]{1, 2} prints as ids=[1, 2].
                if (value instanceof int[]) {
                    out.append(Arrays.toString((int[]) value));
                } else if (value instanceof byte[]) {
                    out.append(Arrays.toString((byte[]) value));
                } else if (value instanceof boolean[]) {
                    out.append(Arrays.toString((boolean[]) value));
                } else if (value instanceof short[]) {
                    out.append(Arrays.toString((short[]) value));
                } else if (value instanceof long[]) {
                    out.append(Arrays.toString((long[]) value));
                } else if (value instanceof float[]) {
                    out.append(Arrays.toString((float[]) value));
                } else if (value instanceof double[]) {
                    out.append(Arrays.toString((double[]) value));
                } else if (value instanceof String[]) {
                    out.append(Arrays.toString((String[]) value));
                } else if (value instanceof CharSequence[]) {
                    out.append(Arrays.toString((CharSequence[]) value));
                } else if (value instanceof Parcelable[]) {
                    out.append(Arrays.toString((Parcelable[]) value));
                } else if (value instanceof Bundle) {
                    out.append(bundleToString((Bundle) value));
                } else {
                    // Any other value uses its own toString, and a null value prints as null.
                    out.append(value);
                }

                // Cleared after the first entry so that every later entry is preceded by the
                // separator.
                first = false;
            }
        }

        out.append("]");
        return out.toString();
    }

    public static String intentToString(Intent intent) {
        // A null intent yields null rather than text.
        if (intent == null) {
            return null;
        }

        // Appends the formatted extras after the intent's own description.
        return intent.toString() + " " + bundleToString(intent.getExtras());
    }
}
