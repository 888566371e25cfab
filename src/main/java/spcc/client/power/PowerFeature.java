/*
 * Keeps the service reference createFeature passes for feature id 4.
 */
package spcc.client.power;

import spcc.service.aidl.ServiceInterface;

public class PowerFeature {
    public ServiceInterface service;

    public PowerFeature(ServiceInterface service) {
        this.service = service;
    }
}
