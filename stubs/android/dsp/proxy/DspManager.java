// Stand-in for android.dsp.proxy.DspManager, the client of Hytera's DSP system service
// "dsp_service" (in Hytera firmware, no package anywhere). Used by app/mirimex/MiriMexBase:
// (DspManager) context.getSystemService("dsp_service"), then getCommonAccManager(). On a device
// without that service (anything but a Hytera radio, and Robolectric) getSystemService returns
// null, so no DspManager exists; the class offers no public constructor for the same reason.
package android.dsp.proxy;

public class DspManager {

    private CommonAccManager commonAccManager;

    DspManager() {
    }

    /** The accessory manager of this DSP service, made on first use. */
    public synchronized CommonAccManager getCommonAccManager() {
        if (commonAccManager == null) {
            commonAccManager = new CommonAccManager();
        }
        return commonAccManager;
    }
}
