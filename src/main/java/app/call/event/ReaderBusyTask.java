package app.call.event;

import app.list.cache.ListCache;

/**
 * Reports to the database listener that a reader is already running.
 */
public class ReaderBusyTask implements Runnable {

    public final SecureFileDb owner;

    /**
     * owner.listener must be a ListCache.DbObserver, or run() throws ClassCastException.
     */
    public ReaderBusyTask(SecureFileDb owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ((ListCache.DbObserver) owner.listener).onDbError(0, "Reader busy");
    }
}
