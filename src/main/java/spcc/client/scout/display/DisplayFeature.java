/*
 * Keeps the service reference SpccManager.createFeature passes for feature id 13.
 */
package spcc.client.scout.display;

import spcc.service.aidl.ServiceInterface;

public class DisplayFeature {
    public ServiceInterface service;

    public DisplayFeature(ServiceInterface service) {
        this.service = service;
    }
}
