/*
 * Keeps the service reference createFeature passes for feature id 6.
 */
package spcc.client.phone;

import spcc.service.aidl.ServiceInterface;

public class CallFeature {
    public ServiceInterface service;

    public CallFeature(ServiceInterface service) {
        this.service = service;
    }
}
