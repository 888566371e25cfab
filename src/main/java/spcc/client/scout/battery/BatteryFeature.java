/*
 * Keeps the service reference SpccManager.createFeature passes for feature id 11.
 */
package spcc.client.scout.battery;

import spcc.service.aidl.ServiceInterface;

public class BatteryFeature {
    public ServiceInterface service;

    public BatteryFeature(ServiceInterface service) {
        this.service = service;
    }
}
