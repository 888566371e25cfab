/*
 * Keeps the service reference createFeature passes for feature id 3.
 */
package spcc.client.wifi;

import spcc.service.aidl.ServiceInterface;

public class WifiFeature {
    public ServiceInterface service;

    public WifiFeature(ServiceInterface service) {
        this.service = service;
    }
}
