/*
 * Wraps the device's "mdm_policy" binder service to read and assign the PTT package and intent
 * name and to read the service version. Each call gets the proxy through getPolicyManager and
 * passes the calling user's ID. A missing service, or a RemoteException after a logged warning,
 * becomes a null, false or -1 result.
 */
package app.mdm;

import android.content.ComponentName;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.Log;

import com.kyocera.mdm.IMdmPolicyManager;

/**
 * Client for the device's MDM policy service.
 *
 */
public class MdmPolicyManager {
    /**
     * Verbose tracing is on for every build type except user builds.
     */
    public static final boolean debugEnabled = !Build.TYPE.equals("user");
    private static final String TAG = "MdmPolicyManager";

    /**
     * Cached binder proxy; null until a lookup finds the service.
     */
    public IMdmPolicyManager policyManager;

    /**
     * Binds to the "mdm_policy" service on first use and caches the proxy. If the lookup returns
     * null, the field stays null, a later call looks again, and the calls below return their
     * failure value.
     */
    public final IMdmPolicyManager getPolicyManager() {
        if (policyManager == null) {
            IBinder b = ServiceManager.getService("mdm_policy");
            policyManager = IMdmPolicyManager.Stub.asInterface(b);
        }
        return policyManager;
    }

    public String getAssignedPttIntentName2(ComponentName who) {
        if (debugEnabled) Log.v(TAG, "getAssignePttIntentName");
        try {
            IMdmPolicyManager pm = getPolicyManager();
            if (pm == null) return null;
            // UserHandle.myUserId() scopes the query to the user this process runs as.
            return pm.getAssignedPttIntentName(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return null;
    }

    public boolean setAssignedPttApp(ComponentName who, String packageName, String intentName) {
        if (debugEnabled) Log.v(TAG, "setAssignePttApp");

        // Either null argument returns false without contacting the service.
        if (packageName == null || intentName == null) {
            return false;
        }

        try {
            IMdmPolicyManager pm = getPolicyManager();
            if (pm == null) return false;
            return pm.setAssignePttApp(who, packageName, intentName, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return false;
    }

    public int getVersion2() {
        try {
            IMdmPolicyManager pm = getPolicyManager();
            // -1 stands both for no service and for a failed call.
            if (pm == null) return -1;
            return pm.getVersion();
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with policy service", e);
        }
        return -1;
    }

    public String getAssignedPttPackageName2(ComponentName who) {
        if (debugEnabled) Log.v(TAG, "getAssignePttPackageName");
        try {
            IMdmPolicyManager pm = getPolicyManager();
            if (pm == null) return null;
            return pm.getAssignedPttPackageName(who, UserHandle.myUserId());
        } catch (RemoteException e) {
            Log.w(TAG, "Failed talking with mdm policy service", e);
        }
        return null;
    }
}
