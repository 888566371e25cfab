// Stand-in for the Sonim device SDK's sonim.api.call.CallService (vendor library, no package
// anywhere); obtained from SonimManager.getService(5). As in the SDK copy in the tree
// (spcc/client/phone/CallFeature) it only holds the Sonim system service, on which the app calls
// service.endCall(). Null where the device has no Sonim service (any non-Sonim device,
// Robolectric); NetworkStateManager.endCsCall catches the resulting exception.
package sonim.api.call;

import spcc.service.aidl.ServiceInterface;

public class CallService {

    public final ServiceInterface service;

    public CallService(ServiceInterface service) {
        this.service = service;
    }
}
