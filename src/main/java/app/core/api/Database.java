/*
 * Only groups the Observer callback; the interface declares no methods of its own.
 */
package app.core.api;

public interface Database {

    /**
     * Told when a read or write of the encrypted file store fails.
     */
    interface Observer {
        void onDbError(int error, String operation);
    }
}
