/*
 * Keeps the service reference createFeature passes for feature id 8.
 */
package spcc.client.net;

import spcc.service.aidl.ServiceInterface;

public class NetFeature {
    public ServiceInterface service;

    public NetFeature(ServiceInterface service) {
        this.service = service;
    }
}
