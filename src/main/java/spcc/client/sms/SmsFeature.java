/*
 * Keeps the service reference createFeature passes for feature id 9.
 */
package spcc.client.sms;

import spcc.service.aidl.ServiceInterface;

public class SmsFeature {
    public ServiceInterface service;

    public SmsFeature(ServiceInterface service) {
        this.service = service;
    }
}
