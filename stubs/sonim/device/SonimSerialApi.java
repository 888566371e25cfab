// Stand-in for the Sonim device SDK's sonim.device.SonimSerialApi (vendor library, no package
// anywhere); obtained from SonimApiProvider.getApi(3). The app reads the serial number with
// api.service.getSerial(). The Sonim service's transaction for getSerial is not known here (the
// service interface in the tree, spcc/service/aidl/ServiceInterface, has no getSerial), so:
// without the Sonim service (any non-Sonim device, Robolectric) service is null, as in the SDK;
// with it, getSerial throws RemoteException. CoreServiceManager.getSerialNumber catches both.
package sonim.device;

import android.os.RemoteException;

import spcc.service.aidl.ServiceInterface;

public class SonimSerialApi {

    /** The serial-number call of the Sonim system service. */
    public interface SerialService {
        String getSerial() throws RemoteException;
    }

    /** Null when the device has no Sonim system service. */
    public final SerialService service;

    public SonimSerialApi(final ServiceInterface remote) {
        if (remote == null) {
            this.service = null;
        } else {
            this.service = new SerialService() {
                @Override
                public String getSerial() throws RemoteException {
                    throw new RemoteException("getSerial: transaction of the Sonim service unknown to this stand-in");
                }
            };
        }
    }
}
