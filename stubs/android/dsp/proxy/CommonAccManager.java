// Stand-in for android.dsp.proxy.CommonAccManager, the accessory part of Hytera's DSP service
// (in Hytera firmware, no package anywhere). Used by app/mirimex/listener/CommonAccController:
// registerListener(listener) and getCurrentAccType(). Obtained only from
// DspManager.getCommonAccManager(), and a DspManager only from
// context.getSystemService("dsp_service"), which is null on a device without Hytera's service
// (anything but a Hytera radio, and Robolectric). This stand-in has no DSP behind it: it keeps
// the registered listeners and answers the accessory-type query as "no accessory service".
// UNSURE: the return type and value of getCurrentAccType (the app ignores the result; on the
// device the type arrives later through the listener); int, -1 = request not sent, is used here.
package android.dsp.proxy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommonAccManager {

    private final List<CommonAccManagerListener> listeners = new CopyOnWriteArrayList<>();

    CommonAccManager() {
    }

    public void registerListener(CommonAccManagerListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Asks for the attached accessory type; -1: no DSP service here, so no request was sent. */
    public int getCurrentAccType() {
        return -1;
    }
}
