// Stand-in for android.dsp.proxy.CommonAccManagerListener, the callback base class of Hytera's
// DSP accessory service (in Hytera firmware, no package anywhere). The app only subclasses it
// (app/mirimex/listener/CommonAccListener, with no overrides) and hands it to
// CommonAccManager.registerListener. Its callbacks (accessory state reports) are called by
// Hytera's service, never by the app, so none are stood in: a device without that service
// (anything but a Hytera radio, and Robolectric) never calls them.
package android.dsp.proxy;

public class CommonAccManagerListener {

    public CommonAccManagerListener() {
    }
}
