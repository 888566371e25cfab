// Stand-in for vendor.radio.dspaccess.DspAccess (Hytera firmware, no package anywhere). The app
// uses only its static field provider, the shared accessory provider that
// com/milalia/eptt/android/common/hytera/HyteraAccessoryMonitor creates on first use and reads
// afterwards; the type is the app's own app.mirimex.listener.AccProvider.
package vendor.radio.dspaccess;

import app.mirimex.listener.AccProvider;

public final class DspAccess {

    /** Shared accessory provider; null until HyteraAccessoryMonitor sets it. */
    public static volatile AccProvider provider;

    private DspAccess() {
    }
}
