/*
 * Queued event that asks the server to mark all messages as read. It submits a
 * StatusAllMessageRequest with value 1, where delete-all uses 2.
 */
package app.messaging;

import app.eventqueue.EventQueue;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.webservice.StatusAllMessageRequest;
import com.milalia.eptt.core.webservice.WebserviceRequest;
import com.milalia.eptt.jcommon.VoicePrivacyManager;
import app.core.api.AppLog;
import transaction.processor.TransactionProcessor;

public class MarkAllReadTask extends EventQueue.Event {
    public final MessageManager manager;

    public MarkAllReadTask(MessageManager manager) {
        this.manager = manager;
    }

    @Override
    public void process() {
        // Both checks run when the queue processes the event, not when the event was queued.
        if (!manager.connected) {
            manager.callback.onCallError(49, "Messaging");
            return;
        }
        if (!manager.ready) {
            manager.callback.onCallError(33, "markAllMessagesAsRead");
            return;
        }
        AppLog.debug0(8, "MMv2: markAllAsRead");

        WebserviceRequest request = new WebserviceRequest(new StatusAllMessageRequest(1), Helpers.toHexString(((VoicePrivacyManager) manager.session).getTransactionNonce()));
        String data = manager.serializer.packWebserviceRequest(request);
        TransactionProcessor.Transaction pr = manager.new PendingRequest(data);
        // Id 4 makes a successful reply call onMessageTimestamp(4, -1, 0); message id -1 is used
        // because no parsed mid is read for this reply.
        pr.transactionId = 4;
        manager.transport.submit(pr);
    }
}
