/*
 * Keeps the service reference that SpccManager.createFeature passes in for feature id 7.
 */
package spcc.client.cache;

import java.util.HashMap;

import spcc.service.aidl.ServiceInterface;

public class StateCache {
    public ServiceInterface service;

    public StateCache(ServiceInterface service) {
        this.service = service;
        new HashMap<>();
    }
}
