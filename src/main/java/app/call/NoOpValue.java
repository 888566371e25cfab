package app.call;

import app.audio.routing.CoreServiceManager;
import app.audio.routing.ServiceBinder;
import app.callmanager.CallManager;

import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.jcommon.Debugger;

/**
 * The OAuth sign-in use case of OauthFragment: the client id the sign-in page is opened with, the
 * redirect's code or token handed to the engine (a code is first exchanged at the configuration's
 * access URL, a token fetches the configuration), and the reset of the device configuration.
 */
public final class NoOpValue {

    private static CoreServiceManager core() {
        ServiceBinder binder = ESChatServiceConnection.bound ? ESChatServiceConnection.service : null;
        return binder != null ? binder.service.core : null;
    }

    /** This device's provisioning token identifies the client to the operator's sign-in page. */
    public String getClientId() {
        CoreServiceManager core = core();
        Configuration.ProvisionInfo info = core != null ? core.configManager.getProvisionInfo() : null;
        return info != null ? info.deviceToken : "";
    }

    public void processRedirectCallback(String code, String token) {
        CoreServiceManager core = core();
        if (core == null || !(core.core instanceof CallManager)) {
            Debugger.w("OAUC", "processRedirectCallback: service not bound");
            return;
        }
        CallManager callManager = (CallManager) core.core;
        Configuration.OauthConfig oauth = callManager.configuration != null ? callManager.configuration.oauthConfig : null;
        if (oauth == null || callManager.provisionInfo == null) {
            Debugger.w("OAUC", "processRedirectCallback: no OAuth configuration");
            return;
        }
        if (token != null) {
            callManager.accessClient.requestWithAccessToken(oauth.configUrl, callManager.provisionInfo.deviceToken, token, null, null);
        } else {
            callManager.accessClient.requestAccessToken(oauth.accessUrl, callManager.provisionInfo.deviceToken, code);
        }
    }

    public void resetDeviceConfig() {
        CoreServiceManager core = core();
        if (core != null) {
            core.configManager.deleteConfig();
        }
    }
}
