/*
 * Queued event that fetches one message by id. ResponseHandler builds the reply into a Message
 * holding its text and image, then passes it to onMessage.
 */
package app.messaging;

import app.eventqueue.EventQueue;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.webservice.MessageRequest;
import com.milalia.eptt.core.webservice.WebserviceRequest;
import com.milalia.eptt.jcommon.VoicePrivacyManager;
import transaction.processor.TransactionProcessor;

public class GetMessageTask extends EventQueue.Event {
    public final MessageManager manager;
    public final long messageId;

    public GetMessageTask(MessageManager manager, long messageId) {
        this.manager = manager;
        this.messageId = messageId;
    }

    @Override
    public void process() {

        if (!manager.connected) {
            manager.callback.onCallError(49, "Messaging");
            return;
        }
        if (!manager.ready) {
            manager.callback.onCallError(33, "getMessage");
            return;
        }
        // Ids must lie in 0..0x7fffffff so the int casts below keep the value; for example,
        // 2147483648 is rejected with code 59.
        if (messageId < 0 || messageId > 0x7fffffff) {
            manager.callback.onCallError(59, "Invalid mid");
            return;
        }

        WebserviceRequest request = new WebserviceRequest(new MessageRequest("getMessage", (int) messageId), Helpers.toHexString(((VoicePrivacyManager) manager.session).getTransactionNonce()));
        String data = manager.serializer.packWebserviceRequest(request);
        // The id is kept on the request so that a failed reply can still be reported against this
        // message.
        TransactionProcessor.Transaction pr = manager.new PendingRequest(data, (int) messageId);
        // Id 1 selects the message-detail branch of ResponseHandler.onData.
        pr.transactionId = 1;
        manager.transport.submit(pr);
    }
}
