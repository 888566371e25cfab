/*
 * One static, mutable SharedPreferences reference shared across the process; it is null until
 * assigned.
 */
package app.ptt.android.client.prefs;

import android.content.SharedPreferences;

/**
 * Process-wide cache of the app's private preferences, filled once by ViewUtils.getPreferences.
 */
public final class PrefsHolder {
    public static SharedPreferences preferences;
}
