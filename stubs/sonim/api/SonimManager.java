// Stand-in for the Sonim device SDK's sonim.api.SonimManager (vendor library, no package
// anywhere). Used by app/audio/routing/NetworkStateManager.endCsCall on Sonim devices:
// getService(5) gives the CallService. It looks up the Sonim system service ("spccsystemservice")
// like sonim.SonimApiProvider; where the device has none (any non-Sonim device, Robolectric)
// the CallService holds a null service.
package sonim.api;

import android.content.Context;

import sonim.SonimApiProvider;
import sonim.api.call.CallService;

public class SonimManager {

    /** Service id of the call service, as the app asks for it. */
    private static final int SERVICE_CALL = 5;

    private static SonimManager instance;

    private final Context context;

    private SonimManager(Context context) {
        this.context = context;
    }

    /** One manager per process; the first context is kept. */
    public static synchronized SonimManager getInstance(Context context) {
        if (instance == null) {
            instance = new SonimManager(context);
        }
        return instance;
    }

    /** 5 gives a CallService; other ids are not offered by this stand-in and give null. */
    public Object getService(int id) {
        if (id == SERVICE_CALL) {
            return new CallService(SonimApiProvider.lookUp(context));
        }
        return null;
    }
}
