/*
 * Thin wrapper over the core service's AlarmTimers. It schedules operations with a timeout and
 * reports whether an operation already has a timer.
 */
package app.audio.routing;

import app.call.event.AlarmTimers;

public class RequestStore {
    public AlarmTimers store;

    public RequestStore(CoreServiceManager service) {
        store = service.scheduler;
    }

    public boolean hasEntry(BaseStateOperation operation) {
        return store.findTimer(operation) != null;
    }

    public boolean storeWithTimeout(BaseStateOperation operation, long timeout) {
        store.setTimer(operation, timeout);
        // Always returns true; the result of setTimer is not checked.
        return true;
    }
}
