/*
 * Holds the transaction processor, callback and server URL used for SM requests; setUrl only
 * stores and logs the URL, sending nothing.
 */
package app.callmanager;

import app.core.api.AppLog;
import transaction.processor.TransactionProcessor;

public class SmClient {
    public Callback callback = null;
    public String url = null;
    public TransactionProcessor connection;

    public SmClient(TransactionProcessor connection) {
        this.connection = connection;
    }

    public interface Callback {
    }

    public void setUrl(String url) {
        this.url = url;
        AppLog.debug1(32, "SM: set url to ", url);
    }
}
