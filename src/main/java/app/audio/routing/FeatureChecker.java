/*
 * Answers feature questions from the shared CoreServiceManager: which location providers are
 * enabled, shown as text, indexed boolean and integer feature keys from its current Configuration,
 * and whether messaging is on. Each method reads phoneState when it is called, so the answers
 * follow later changes to that manager or its configuration.
 */
package app.audio.routing;

import android.location.LocationManager;

import app.base.LocationTracker;
import app.ptt.util.LogUtil;

import com.milalia.eptt.core.common.Configuration;

import java.util.List;

public class FeatureChecker {
    public CoreServiceManager phoneState;

    public FeatureChecker(CoreServiceManager cormServiceManager) {
        this.phoneState = cormServiceManager;
    }

    public String describeLocationProviders() {
        List<String> providers;
        StringBuilder sb = new StringBuilder();
        LocationTracker cormLocationProvider = this.phoneState.locationProvider;
        if (cormLocationProvider != null) {
            LocationTracker locationTracker = cormLocationProvider;
            LocationManager locationManager = (LocationManager) locationTracker.context.getSystemService("location");
            if (locationManager != null) {
                // getProviders(true) lists only enabled providers. Each name is followed by ", ",
                // so gps and network give "gps, network, " and an empty list gives an empty
                // string. "None" means the location service was unavailable, and "N/A" means there
                // is no tracker.
                providers = locationManager.getProviders(true);
            } else {
                providers = null;
            }
            if (providers != null) {
                for (String provider : providers) {
                    sb.append(provider);
                    sb.append(", ");
                }
            } else {
                sb.append("None");
            }
        } else {
            sb.append("N/A");
        }
        return sb.toString();
    }

    public boolean isFeatureKeyEnabled(int key) {
        Configuration configuration = this.phoneState.getConfiguration();
        // Only indexes 0 to 23 are read; a missing configuration or any other index returns false,
        // so no array index error is thrown.
        if (configuration == null || key < 0 || key >= 24) {
            return false;
        }
        return configuration.featureKeys[key];
    }

    public int getFeatureKeyInt(int key) {
        Configuration configuration = this.phoneState.getConfiguration();
        // Only indexes 0 to 6 are read; a missing configuration or any other index returns -1.
        if (configuration == null || key < 0 || key >= 7) {
            return -1;
        }
        return configuration.featureKeyInts[key];
    }

    public boolean isFeatureMessagingEnabled() {
        StringBuilder sb = new StringBuilder();
        sb.append("getFeatureMessaging: ");
        CoreServiceManager cormServiceManager = this.phoneState;
        sb.append(cormServiceManager.started);
        sb.append(", ");
        // The started and messagesAllowed values are built into text and handed to
        // LogUtil.appendAndLog with tag ESCFeat before the check.
        LogUtil.appendAndLog(sb, this.phoneState.messagesAllowed, "ESCFeat");
        CoreServiceManager cormServiceManager2 = this.phoneState;
        // Returns true only when the manager is started and messages are allowed.
        if (!cormServiceManager2.started || !cormServiceManager2.messagesAllowed) {
            return false;
        }
        return true;
    }
}
