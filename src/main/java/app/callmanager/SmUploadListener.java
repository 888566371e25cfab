/*
 * Handles the outcome of an SM upload transaction: a success is only logged, while a failure is
 * logged and passed as error 58 to the call manager's session listener, reached through the
 * client's callback.
 */
package app.callmanager;

import app.audio.routing.CoreEventListener;
import app.core.api.AppLog;
import transaction.processor.TransactionProcessor;

public class SmUploadListener implements TransactionProcessor.TransactionListener {
    public final SmClient client;

    public SmUploadListener(SmClient client) {
        this.client = client;
    }

    @Override
    public void onData(TransactionProcessor.Transaction transaction, byte[] data) {
        AppLog.debug0(8, "SM: email support upload complete");
    }

    @Override
    public void onError(TransactionProcessor.Transaction transaction, int error, String extra) {
        // Requires client.callback to be a CallManager.ListCacheListener; any other type fails
        // here with a ClassCastException.
        CallManager.ListCacheListener listener = (CallManager.ListCacheListener) client.callback;
        AppLog.debug3(1, "CM: SM error=", error, ", extra=", extra);
        // For error 7 and a null extra this gives "error=7"; with extra "busy" it gives "error=7,
        // detail=busy".
        String detail = "error=" + error + (extra != null ? ", detail=" + extra : "");
        ((CoreEventListener) listener.callManager.sessionListener).onError(58, detail);
    }
}
