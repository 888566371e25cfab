// Stand-in for the Sonim device SDK's sonim.telephony.SonimImeiApi (vendor library, no package
// anywhere); obtained from SonimApiProvider.getApi(14). It asks the Sonim system service for the
// IMEI of a SIM slot, as the SDK copy in the tree does (spcc/client/scout/network/
// ScoutNetworkManager). Without the service (any non-Sonim device, Robolectric) it throws
// IllegalStateException, which CoreServiceManager.getImei catches.
package sonim.telephony;

import android.os.RemoteException;

import spcc.service.aidl.ServiceInterface;

public class SonimImeiApi {

    private final ServiceInterface service;

    public SonimImeiApi(ServiceInterface service) {
        this.service = service;
    }

    /** IMEI of the slot; "" if the remote call fails. */
    public String getImei(int slot) {
        if (service == null) {
            throw new IllegalStateException("Sonim system service not available");
        }
        try {
            return service.getImei(slot);
        } catch (RemoteException e) {
            return "";
        }
    }
}
