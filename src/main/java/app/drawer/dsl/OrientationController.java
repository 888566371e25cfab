/*
 * Turns the server configuration's allowed screen orientations into one orientation value for its
 * listener. On every configuration change it reads the configured value and forces anything other
 * than 1 or 2 to 1. It then maps that value by platform tunables and passes the result to
 * OrientationListener.
 */
package app.drawer.dsl;

import app.call.ConnectionFacade;
import app.config.ConfigurationManager;
import app.tunables.TunableConfig;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.android.common.tunable.platforms.HyteraPNC370;
import com.milalia.eptt.android.common.tunable.platforms.SonimXP8;
import com.milalia.eptt.android.common.tunable.platforms.TeloM5;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.jcommon.Debugger;

public final class OrientationController implements ConfigurationManager.ConfigListener {
    private static final String TAG = "AOM";

    public final ConnectionFacade commonUseCase;
    public final TunableConfig uiTunables;
    public OrientationListener listener;
    public int currentOrientation = 1;

    public OrientationController(ConnectionFacade cuc, TunableConfig uiTunable) {
        commonUseCase = cuc;
        uiTunables = uiTunable;

        // Registers itself during construction, so listener must be set before the first
        // configuration change arrives.
        cuc.addConfigurationListener(this);
    }

    public final int getAllowedScreenOrientations() {
        Configuration configuration = commonUseCase.getConfiguration();
        if (configuration != null) {
            if (configuration.allowedScreenOrientations != null) {
                return configuration.allowedScreenOrientations.use;
            }
        }
        // Returns -1 when there is no configuration or no allowed-orientations entry;
        // validateOrientation then turns it into 1.
        return -1;
    }

    public final int mapOrientation(int allowedOrientations) {
        int retVal;
        PlatformTunables pt = uiTunables.tunables;
        // For the two platform tunable types tested here, the bits are ignored and the result is
        // always 0.
        if (pt instanceof TeloM5 || pt instanceof HyteraPNC370) {
            retVal = 0;
        } else {
            retVal = 1;
            // Bit 1 takes precedence. With value 3, bit 1 is set, so the result is 12 (or 1 on the
            // platform type excluded below) and bit 2 is never checked.
            if ((allowedOrientations & 1) > 0) {
                if (!(pt instanceof SonimXP8)) {
                    retVal = 12;
                }
            } else if ((allowedOrientations & 2) > 0) {
                // Only bit 2 set, as with 2, gives 11. A value with neither bit, such as 0, keeps
                // 1.
                retVal = 11;
            }
        }
        return retVal;
    }

    // fail-safe to Portrait
    public final int validateOrientation(int rotation) {
        Debugger.i(TAG, "loadAllowedScreenOrientations : loading allowed screen rotations from config");

        // Example: -1 from getAllowedScreenOrientations becomes 1, while 2 passes through
        // unchanged.
        if (rotation != 1 && rotation != 2) {
            Debugger.w(TAG, "loadAllowedScreenOrientations: force PORTRAIT");
            rotation = 1;
        }

        return rotation;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int config = validateOrientation(getAllowedScreenOrientations());
        int allowedOrientation = mapOrientation(config);
        // The log labels only 11 as landscape; 0, 1 and 12 are all logged as portrait.
        String ori = (allowedOrientation == 11) ? " landscape " : " Portrait";
        Debugger.i(TAG, "serverConfiguration : final app orientation  should be " + ' ' + ori);
        listener.onOrientationChanged(allowedOrientation);
    }

}
