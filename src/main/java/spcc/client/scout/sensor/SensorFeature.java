/*
 * Keeps the service reference SpccManager.createFeature passes for feature id 15.
 */
package spcc.client.scout.sensor;

import spcc.service.aidl.ServiceInterface;

public class SensorFeature {
    public ServiceInterface service;

    public SensorFeature(ServiceInterface service) {
        this.service = service;
    }
}
