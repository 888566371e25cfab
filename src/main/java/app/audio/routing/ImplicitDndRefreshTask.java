/*
 * Runnable that refreshes the service's location and then its core service states, passing true;
 * these are the same steps as DutyModeRefreshTask.
 */
package app.audio.routing;

public final class ImplicitDndRefreshTask implements Runnable {

    public final ServiceStateProvider owner;

    public ImplicitDndRefreshTask(final ServiceStateProvider owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        final ServiceStateProvider owner = this.owner;
        owner.service.updateLocation();
        owner.service.updateCoreServiceStates(true);
    }
}
