/*
 * Maps an emergency button press to the manager's emergencyButtonPress and a release to
 * cancelEmergencyTimer; it holds no state beyond the manager.
 */
package app.audio.routing;

import app.base.ButtonSource.EmergencyListener;

public class CoreLifecycleCallback implements EmergencyListener {

    public final CoreServiceManager core;

    public CoreLifecycleCallback(CoreServiceManager core) {
        this.core = core;
    }

    @Override
    public void onEmergencyUp() {
        this.core.cancelEmergencyTimer();
    }

    @Override
    public void onEmergencyDown() {
        this.core.emergencyButtonPress();
    }
}
