/*
 * Runnable that setDutyMode posts after a duty mode change; it refreshes the service's location
 * and then pushes core service states with true.
 */
package app.audio.routing;

public final class DutyModeRefreshTask implements Runnable {

    public final ServiceStateProvider owner;

    public DutyModeRefreshTask(final ServiceStateProvider owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        final ServiceStateProvider owner = this.owner;
        owner.service.updateLocation();
        owner.service.updateCoreServiceStates(true);
    }
}
