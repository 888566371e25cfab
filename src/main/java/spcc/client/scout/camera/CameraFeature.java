/*
 * Keeps the service reference SpccManager.createFeature passes for feature id 12.
 */
package spcc.client.scout.camera;

import spcc.service.aidl.ServiceInterface;

public class CameraFeature {
    public ServiceInterface service;

    public CameraFeature(ServiceInterface service) {
        this.service = service;
    }
}
