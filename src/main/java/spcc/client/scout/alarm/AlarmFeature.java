/*
 * Keeps the service reference SpccManager.createFeature passes for feature id 10.
 */
package spcc.client.scout.alarm;

import spcc.service.aidl.ServiceInterface;

public class AlarmFeature {
    public ServiceInterface service;
    
    public AlarmFeature(ServiceInterface service) {
        this.service = service;
    }
}
