// Stand-in for the Sonim device SDK's sonim.SonimApiProvider (vendor library, no package
// anywhere). Used by app/audio/routing/CoreServiceManager.java (getImei, getSerialNumber) on Sonim
// devices. It looks up the Sonim system service ("spccsystemservice") the way the SDK copy in the
// tree does (spcc/client/SpccManager.connect); where the device has no such service (any device
// other than a Sonim one, and Robolectric) the returned APIs hold a null service.
package sonim;

import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.os.ServiceManager;

import sonim.device.SonimSerialApi;
import sonim.telephony.SonimImeiApi;
import spcc.service.aidl.ServiceInterface;

public class SonimApiProvider {

    /** Feature id of the serial-number API. */
    private static final int API_SERIAL = 3;
    /** Feature id of the IMEI API. */
    private static final int API_IMEI = 14;

    private static SonimApiProvider instance;

    private final Context context;

    private SonimApiProvider(Context context) {
        this.context = context;
    }

    /** One provider per process; the first context is kept. */
    public static synchronized SonimApiProvider forContext(Context context) {
        if (instance == null) {
            instance = new SonimApiProvider(context);
        }
        return instance;
    }

    /**
     * The API object for a feature id: 14 gives a SonimImeiApi, 3 a SonimSerialApi; other ids are
     * not offered by this stand-in and give null. The service is looked up on each call.
     */
    public Object getApi(int id) {
        switch (id) {
            case API_IMEI:
                return new SonimImeiApi(lookUp(context));
            case API_SERIAL:
                return new SonimSerialApi(lookUp(context));
            default:
                return null;
        }
    }

    /** The Sonim system service, or null where the device has none. */
    public static ServiceInterface lookUp(Context context) {
        try {
            IBinder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? ServiceManager.getService("spccsystemservice")
                    : (IBinder) context.getSystemService("spccsystemservice");
            return ServiceInterface.Stub.asInterface(b);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
