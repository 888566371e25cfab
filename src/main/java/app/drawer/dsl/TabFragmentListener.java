/*
 * Receives TabFragmentController's notifications: service readiness, emergency-call UI state, and
 * drawer feature flags built from configuration.
 */
package app.drawer.dsl;

import app.chat.swipe.DrawerViewState;
import app.chat.swipe.UiTunableState;

public interface TabFragmentListener {
    void onServiceStateUpdated();
    void setEmergencyCallState(UiTunableState uiTunableState);
    void setFeatureFlags(DrawerViewState featuresValue);
}
