package app.audio.routing;

import app.base.ButtonSource;

import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.SonimXP5S;

public class PlatformEventHandler
    implements ButtonSource.PttListener
{
    public final ServiceHost service;
    public PlatformEventHandler(ServiceHost service){ this.service = service; }

    /**
     * Every branch disables the emergency router, whatever the platform or carrier.
     */
    @Override
    public void onPttUp()
    {
        if (PlatformTunablesHelper.tunables() instanceof SonimXP5S)
        {
            if (SonimXP5S.isVerizon())
            { service.emergencyRouter.setEnabled(false); }
            else{ service.emergencyRouter.setEnabled(false); }
        }
        else { service.emergencyRouter.setEnabled(false); }
    }

    /**
     * Pressing PTT updates the device state with false.
     */
    @Override
    public void onPttDown()
    { service.updateDeviceState(false); }
}
