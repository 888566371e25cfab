/*
 * Keeps the service reference createFeature passes for feature id 5.
 */
package spcc.client.phone;

import spcc.service.aidl.ServiceInterface;

public class PhoneFeature {
    public ServiceInterface service;

    public PhoneFeature(ServiceInterface service) {
        this.service = service;
    }
}
