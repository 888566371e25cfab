/*
 * Forwards service readiness and server configuration to a TabFragmentListener. The constructor
 * registers it for both configuration changes and core events, so tabFragmentListener must be
 * assigned before either arrives. Each configuration is turned into drawer feature flags and an
 * emergency-call state.
 */
package app.drawer.dsl;

import app.audio.routing.ServiceListener;
import app.call.ConnectionFacade;
import app.call.ListenerUseCase;
import app.chat.swipe.DrawerViewState;
import app.chat.swipe.UiTunableState;
import app.config.ConfigurationManager;
import app.tunables.TunableConfig;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.jcommon.Debugger;

public final class TabFragmentController extends ServiceListener implements ConfigurationManager.ConfigListener {
    private static final String TAG = "TABFMNG";

    public final ConnectionFacade commonUseCase;
    public final TunableConfig uiTunables;
    public TabFragmentListener tabFragmentListener;

    public TabFragmentController(ConnectionFacade commonUseCase, ListenerUseCase listenerUseCase, TunableConfig uiTunables) {
        super();

        this.commonUseCase = commonUseCase;
        this.uiTunables = uiTunables;

        commonUseCase.addConfigurationListener(this);
        listenerUseCase.addCoreListener(this);
    }

    @Override
    public void onReady() {
        StringBuilder logMessage = new StringBuilder("serviceStateUpdate : on duty event ");
        logMessage.append(commonUseCase.isDutyMode());
        Debugger.i(TAG, logMessage.toString());

        tabFragmentListener.onServiceStateUpdated();
    }

    public final void applyConfiguration(Configuration config) {
        // A null configuration sends nothing to the listener.
        if(config != null) {
            // Reads featureKeys at indexes 18, 14, 2, 10 and 9, in constructor argument order, so
            // the array needs at least 19 entries.
            tabFragmentListener.setFeatureFlags(new DrawerViewState(
                    config.featureKeys[18],
                    config.featureKeys[14],
                    config.featureKeys[2],
                    config.featureKeys[10],
                    config.featureKeys[9])
            );

            // The first flag is true only if the emergency group id's use is above 0, it is shown,
            // and the tunables have no dedicated emergency button. For example, a use of 0 gives
            // false regardless of the other two conditions.
            tabFragmentListener.setEmergencyCallState(new UiTunableState(
                    config.emergencyCall.groupId.use > 0 && config.emergencyCall.groupId.show && !uiTunables.hasDedicatedEmergencyButton,
                    config.disableSoftPtt.use));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Debugger.i(TAG, "use the new config from the server");
        applyConfiguration(newConfig);
    }
}
