/*
 * Gives UI tests in another package the package-private StandInClients.SecondDevice: it builds,
 * creates and starts the service, and returns the controller so that the caller can destroy it.
 */
package com.milalia.eptt.android.service;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** A second device's service, started as StandInClients starts it, for tests outside this package. */
public final class StandInClientsAccess {
    private StandInClientsAccess() {
    }

    public static ServiceController<? extends ESChatService> secondDevice() {
        ServiceController<StandInClients.SecondDevice> c = Robolectric.buildService(StandInClients.SecondDevice.class);
        c.create().startCommand(0, 1);
        return c;
    }
}
