/*
 * Keeps the service reference SpccManager.createFeature passes for feature id 2.
 */
package spcc.client.power;

import spcc.service.aidl.ServiceInterface;

public class PowerStateFeature {
    public ServiceInterface service;

    public PowerStateFeature(ServiceInterface service) {
        this.service = service;
    }
}
