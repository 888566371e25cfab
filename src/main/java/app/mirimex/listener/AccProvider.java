/*
 * Supplies an AccController; creating it may throw ProtocolException2.
 */
package app.mirimex.listener;

import app.protocol.ProtocolException2;

/**
 * AccController provider interface
 */
public interface AccProvider {

    public AccController getController() throws ProtocolException2;
}
