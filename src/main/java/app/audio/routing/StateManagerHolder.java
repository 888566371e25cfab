/*
 * Holder that keeps a reference to a ServiceStateProvider.
 */
package app.audio.routing;

public class StateManagerHolder {
    public ServiceStateProvider manager;
    public StateManagerHolder(ServiceStateProvider manager) {
        this.manager = manager;
    }
}
