/*
 * Queued event that asks the message server to delete all messages. After the connected and ready
 * checks, it packs a StatusAllMessageRequest with value 2 and the session's hex-encoded
 * transaction nonce, then submits it through the manager's transport.
 */
package app.messaging;

import app.eventqueue.EventQueue;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.webservice.StatusAllMessageRequest;
import com.milalia.eptt.core.webservice.WebserviceRequest;
import com.milalia.eptt.jcommon.VoicePrivacyManager;
import app.core.api.AppLog;
import transaction.processor.TransactionProcessor;

public class DeleteAllMessagesTask extends EventQueue.Event {
    public final MessageManager manager;

    public DeleteAllMessagesTask(MessageManager manager) {
        this.manager = manager;
    }

    @Override
    public void process() {
        // The connection is checked before readiness, so a disconnected manager reports code 49
        // even when it is also not ready.
        if (!manager.connected) {
            manager.callback.onCallError(49, "Messaging");
            return;
        }
        if (!manager.ready) {
            manager.callback.onCallError(33, "deleteAllMessages");
            return;
        }
        AppLog.debug0(8, "MMv2: deleteAllMessages");
        WebserviceRequest request = new WebserviceRequest(new StatusAllMessageRequest(2), Helpers.toHexString(((VoicePrivacyManager) manager.session).getTransactionNonce()));
        String data = manager.serializer.packWebserviceRequest(request);
        TransactionProcessor.Transaction pr = manager.new PendingRequest(data);
        // Id 5 makes a successful reply call onMessagesLoaded(0, 0, false, null), which is an
        // empty list.
        pr.transactionId = 5;
        manager.transport.submit(pr);
    }

}
