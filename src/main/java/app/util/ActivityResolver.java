/*
 * Static reads of this application's manifest meta-data bundle. metaData fetches the bundle afresh
 * on every call, getMetaData and getStringSet read it, and the string, class and UI-class lookups
 * each build on the one before.
 */
package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

/**
 * Reads the application's manifest meta-data: the UI classes the service launches by reflection
 * (uiMainClass, uiCallClass, uiPermissionsClass), the notifier and resource classes, tones, URLs,
 * and the sets of vendor receiver keys (entries whose names start with a given prefix).
 * Every lookup returns null when the entry is absent or cannot be read.
 */
public final class ActivityResolver {

    private ActivityResolver() {
    }

    private static Bundle metaData(Context context) {
        try {
            // GET_META_DATA is needed, or ApplicationInfo.metaData comes back null; it is also
            // null when the manifest declares no meta-data.
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The raw meta-data value stored under key. */
    public static Object getMetaData(Context context, String key) {
        Bundle bundle = metaData(context);
        return bundle != null ? bundle.get(key) : null;
    }

    /** The meta-data value under key as a string. */
    public static String getMetaDataString(Context context, String key) {
        Object value = getMetaData(context, key);
        // Because of toString, non-string entries come back as text; an integer 5 gives "5".
        return value != null ? value.toString() : null;
    }

    /** Loads the class whose name is stored under key. */
    public static Class<?> getMetaDataClass(Context context, String key) {
        String className = getMetaDataString(context, key);
        if (className == null) {
            return null;
        }
        try {
            // Class.forName also initializes the class it loads.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The main UI activity named by "uiMainClass". */
    public static Class<?> getUiClass(Context context) {
        // Returns null when uiMainClass is absent or names no loadable class.
        return getMetaDataClass(context, "uiMainClass");
    }

    /** The meta-data keys that start with prefix; null when there are none. */
    public static Set<String> getStringSet(Context context, String prefix) {
        Bundle bundle = metaData(context);
        if (bundle == null) {
            return null;
        }
        // Collects the key names, not their values, into a new set on each call.
        Set<String> keys = new HashSet<>();
        for (String key : bundle.keySet()) {
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        return keys.isEmpty() ? null : keys;
    }
}
