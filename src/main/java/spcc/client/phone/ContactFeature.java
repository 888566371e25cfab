/*
 * Keeps the service reference SpccManager.createFeature passes for feature id 1.
 */
package spcc.client.phone;

import spcc.service.aidl.ServiceInterface;

public class ContactFeature {
    public ServiceInterface service;

    public ContactFeature(ServiceInterface service) {
        this.service = service;
    }
}
