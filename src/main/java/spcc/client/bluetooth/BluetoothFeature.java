/*
 * Keeps the service reference SpccManager.createFeature passes for feature id 16.
 */
package spcc.client.bluetooth;

import spcc.service.aidl.ServiceInterface;

public class BluetoothFeature { 
    public ServiceInterface service;

    public BluetoothFeature(ServiceInterface service) {
        this.service = service;
    }
}
