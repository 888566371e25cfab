package b.a.a.a.permission;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;

import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;

import androidx.core.content.ContextCompat;

/**
 * Class holding run-time permissions.
 */
public class PermissionHelper {

    // permission arrays
    public static final String[] fullPermissions = new String[] {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Sets below pick per API level; Oreo and later add ANSWER_PHONE_CALLS, API 30 adds
     * READ_PHONE_NUMBERS.
     */
    public static final String[] basicPermissions = new String[] {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE
    };

    public static final String[] fullPermissionsApi26 = new String[] {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    public static final String[] callPermissionsApi26 = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ANSWER_PHONE_CALLS
    };

    public static final String[] extendedPermissionsApi30 = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
    };

    public static final String[] locationPermissionsApi30 = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ANSWER_PHONE_CALLS,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    public static final String[] phonePermissionsApi30 = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ANSWER_PHONE_CALLS,
    };

    public static final String[] phoneStatePermission = new String[]{
            Manifest.permission.READ_PHONE_STATE,
    };

    public static final String[] phoneStateAndNumbers = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS
    };

    /**
     * Checks if the passed in permission is granted.
     *
     * @param context application or activity context
     * @param permission permission to check
     * @return true if the permission is granted
     */
    public static boolean isGranted(Context context, String permission) {
        // Defaults to denied, so a null context or a failing check both report not granted.
        int result = PackageManager.PERMISSION_DENIED;

        if (context != null) {
            // Check under this process's own identity rather than the caller's
            long token = Binder.clearCallingIdentity();

            try {
                result = ContextCompat.checkSelfPermission(context.getApplicationContext(), permission);
                Debugger.i("PH", "checkPermission: p=" + permission + ", r=" + result);
            }
            catch (Exception e) {
                Debugger.w("PH", "Fail checkPermission: p=" + permission + ", e=" + e);
            }

            // Runs after the try/catch, so identity is restored even when the check throws.
            Binder.restoreCallingIdentity(token);
        }
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks if access to the phone state is granted.
     *
     * @param context application or activity context
     * @return true if the phone state permissions are granted
     */
    @SuppressLint({"RequiresApi", "NewApi"})
    public static boolean hasPhoneStateAccess(Context context) {
        // Below API 30 READ_PHONE_NUMBERS is not requested separately, so only READ_PHONE_STATE is
        // checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return isGranted(context, Manifest.permission.READ_PHONE_STATE);
        }

        String[] deniedPermissions = getDeniedPermissions(context, phoneStateAndNumbers);
        // True only when nothing from phoneStateAndNumbers is denied; a null context also yields
        // an empty list and returns true.
        return deniedPermissions.length <= 0;
    }

    /**
     * Returns the dangerous permissions which are required to run the app on this API level.
     *
     * @param needLocation true if querying location data
     * @param forceBackground true if background location is needed
     * @return String[] containing the dangerous permissions to request.
     */
    public static String[] getDangerousPermissions(Context context, boolean needLocation, boolean
                                                           forceBackground) {
        int apiLevel = Build.VERSION.SDK_INT;

        // Covers API 29 and later.
        if (apiLevel >= Build.VERSION_CODES.Q) {     // API level (10 - 29)
            Debugger.i("PH", "getDangerousPerms api=" + apiLevel + " needLoc=" + needLocation + " needBgLoc=" + forceBackground);
            if (forceBackground) {
                // On API 30 and later background location is asked for only once fine location is
                // granted, so the foreground set is returned first.
                if (apiLevel >= Build.VERSION_CODES.R && !isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION))
                    return locationPermissionsApi30;
                return extendedPermissionsApi30;
            } else {
                if (needLocation) {
                    return locationPermissionsApi30;
                }
                return phonePermissionsApi30;
            }
        }
        else if (apiLevel >= Build.VERSION_CODES.O) {   // API level (Oreo, 26 -> 28)
            if (needLocation) {
                return fullPermissionsApi26;    // return-> android.permission.ANSWER_PHONE_CALLS
            } else {
                return callPermissionsApi26;    // return-> android.permission.ANSWER_PHONE_CALLS
            }
        } else {                                // Older versions
            if (needLocation) {
                return fullPermissions;
            } else {
                return basicPermissions;
            }
        }
    }

    /**
     * Returns a list of all dangerous permissions which are required to run the app. If a dangerous permission
     * is already granted, it will not be added to the list.
     *
     * @param requiredPermissions a list of permissions required
     * @return String[] containing all required and not granted dangerous permissions.
     */
    public static String[] getDeniedPermissions(Context context, String[] requiredPermissions) {
        // Clears identity around the whole loop; isGranted also clears and restores it per
        // permission.
        long token = Binder.clearCallingIdentity();

        ArrayList <String> neededPermissions = new ArrayList <>(0);

        // A null context or array gives an empty result, which callers read as "nothing denied".
        if (context != null && requiredPermissions != null)
            for (String perm: requiredPermissions) {
                if (!isGranted(context, perm)) {
                    neededPermissions.add(perm);
                }
            }

        Binder.restoreCallingIdentity(token);
        return neededPermissions.toArray(new String[0]);
    }

    /**
     * Returns whether all entries in the result array reported granted.
     *
     * @param result An integer array containing the results
     * @return true if all entries in result array are granted, else false.
     */
    public static boolean allGranted(int[] result) {
        // An empty result array counts as not granted, as when a request dialog is cancelled.
        if (result.length < 1)
            return false;
        for (int i: result) {
            if (i != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
