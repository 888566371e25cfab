/*
 * Single-method callback for the CSM service connection outcome.
 */
package com.britetia.csmlib;

/** Told by CSMServiceProvider whether the CSM system service is connected. */
public interface ICSMServiceConnectionListener {
    /**
     * false reports that the service is not connected.
     */
    void onServiceConnectionResult(boolean isConnected);
}
