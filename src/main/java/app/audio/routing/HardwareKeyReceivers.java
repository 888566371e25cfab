/*
 * Registers hardware key receivers on the service's context when the platform tunables call for
 * them: a rocker switch receiver when hasRockerSwitch is set, and a power key receiver on one
 * specific platform. Each receiver gets a listener that, as shown, only logs the key event. The
 * receivers are kept in public fields.
 */
package app.audio.routing;

import android.content.Context;

import app.base.PowerKeySource;
import app.base.RockerSwitchSource;

import com.milalia.eptt.android.common.bluebird.BluebirdRockerSwitchReceiver;
import com.milalia.eptt.android.common.talkpod.TalkpodPowerKeyReceiver;
import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.Talkpod;
import com.milalia.eptt.jcommon.Debugger;

public class HardwareKeyReceivers
{
    public CoreServiceManager service;
    public Context context;

    public RockerSwitchSource rockerSwitch;
    public PowerKeySource powerKeyReceiver;

    public HardwareKeyReceivers(CoreServiceManager service)
    {
        this.service = service;
        this.context = service.context;
        // A failure while creating or registering the receiver is logged and leaves rockerSwitch
        // null, so no listener is attached.
        if (PlatformTunablesHelper.tunables().hasRockerSwitch)
        {
            Debugger.i("DRM", "Attempt to load bluebird rocker switch");
            try
            {
                BluebirdRockerSwitchReceiver temp = new BluebirdRockerSwitchReceiver();
                context.registerReceiver(temp, temp.getIntentFilter());
                rockerSwitch = temp;
            }
            catch (Exception e)
            {
                Debugger.i("DRM", "Failed to load bluebird rocker switch");
            }
            if (rockerSwitch != null)
            { rockerSwitch.registerRockerSwitchListener(new RockerSwitchHandler()); }
        }
        if (PlatformTunablesHelper.tunables() instanceof Talkpod)
        {
            Debugger.i("DRM", "Attempt to load Talkpod power key");
            // The power key listener is attached inside the try, so a failure at any step is
            // logged with its exception and construction carries on.
            try
            {
                TalkpodPowerKeyReceiver temp = new TalkpodPowerKeyReceiver();
                context.registerReceiver(temp, temp.getIntentFilter());
                powerKeyReceiver = temp;
                temp.registerPowerKeyListener(new TalkpodPowerKeyHandler());
            }
            catch (Exception e)
            { Debugger.e("DRM", "Attempt to load Talkpod power key failed: ", e); }
        }
    }

    public class RockerSwitchHandler
            implements RockerSwitchSource.RockerSwitchListener
    {
        // No audio route call in the tree takes the side; the change is logged.
        @Override
        public void onRockerSwitchChanged(int position)
        { Debugger.i("DRM", "rocker switch " + position); }
    }

    public class TalkpodPowerKeyHandler
            implements PowerKeySource.PowerKeyListener
    {
        @Override
        public void onPowerKey(boolean on)
        { Debugger.i("DRM", "power key " + on); }
    }
}
