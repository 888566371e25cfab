/*
 * Connects the PTT button to the service. A release goes to the emergency router with false, and a
 * press refreshes the device state with false.
 */
package app.audio.routing;

import app.base.ButtonSource;

import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.SonimXP5S;

public class PlatformEventHandler
    implements ButtonSource.PttListener
{
    public final CoreServiceManager service;
    public PlatformEventHandler(CoreServiceManager service){ this.service = service; }

    /**
     * Every branch reports the release to the PTT state machine, whatever the platform or carrier.
     */
    @Override
    public void onPttUp()
    {
        if (PlatformTunablesHelper.tunables() instanceof SonimXP5S)
        {
            if (SonimXP5S.isVerizon())
            { service.emergencyRouter.onKeyReleased(false); }
            else{ service.emergencyRouter.onKeyReleased(false); }
        }
        else { service.emergencyRouter.onKeyReleased(false); }
    }

    /**
     * A press does not reach the emergency router; only the device state is updated.
     */
    @Override
    public void onPttDown()
    { service.updateDeviceState(false); }
}
